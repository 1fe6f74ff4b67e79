/*
 * Turns a paged XML search reply into BookDTO objects, one per best_book element, using a DOM
 * parse. It first compares the reply's results-start and total-results counts and returns an empty
 * list when the start lies past the total. Each field is read in its own try block, so a missing
 * element leaves only that field unset. Any other failure, including missing or non-numeric count
 * elements, ends parsing and returns the books collected so far.
 */
package com.vellevel.apps.mislibros.bookproviders.goodreads;

import com.vellevel.apps.mislibros.bookproviders.BookDTO;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class GenericXMLBookParser {

    static ArrayList<BookDTO> parseBooks(InputStream is) {
        ArrayList<BookDTO> list = new ArrayList<>();
        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            try {
                // A reply never needs a document type, and one could declare entities that read
                // local files or expand without end. Android's own parser has no such feature.
                dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
            }
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(is);
            if (doc == null) {
                return list;
            }
            doc.getDocumentElement().normalize();
            // Both counts must be present and numeric; otherwise item(0) is null or parseInt
            // throws, and the outer catch returns an empty list. For example, start 21 with total
            // 20 returns no books, while start 20 with total 20 goes on.
            int results_start = Integer.parseInt(doc.getElementsByTagName("results-start").item(0).getTextContent());
            int total_results = Integer.parseInt(doc.getElementsByTagName("total-results").item(0).getTextContent());
            if (total_results < results_start) {
                return list;
            }
            NodeList nList = doc.getElementsByTagName("best_book");
            if (nList == null) {
                return list;
            }

            for (int temp = 0; temp < nList.getLength(); temp++) {
                Node nNode = nList.item(temp);
                if (nNode != null && nNode.getNodeType() == Node.ELEMENT_NODE) {
                    BookDTO b = new BookDTO();

                    Element eElement = (Element) nNode;

                    b.Copyright = "Goodreads";

                    // autor
                    try {
                        // Only the first author element inside the book is read, so Author holds a
                        // single name, and it is set only when that name is non-empty.
                        Element author = (Element) eElement.getElementsByTagName("author").item(0);
                        if (author != null) {
                            String authorName = author.getElementsByTagName("name").item(0).getTextContent();
                            if (authorName != null && authorName.length() > 0) {
                                b.Author = authorName;
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // título
                    try {
                        // Title comes from the first title element, in document order, anywhere
                        // inside best_book.
                        b.Title = eElement.getElementsByTagName("title").item(0).getTextContent();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // url
                    try {
                        // The first id element in document order inside best_book becomes the book
                        // id and fills the %s of the show-page pattern. For example, id 42 yields
                        // a URL ending in /book/show/42, and an empty id leaves DetailPageURL
                        // unset.
                        final String book_id = eElement.getElementsByTagName("id").item(0).getTextContent();
                        if (book_id != null && !book_id.isEmpty()) {
                            b.DetailPageURL = String.format("https://www.goodreads.com/book/show/%s", book_id);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // imagen
                    try {
                        // The image URL is stored as read, with no fallback to another size.
                        b.ThumbnailURL = eElement.getElementsByTagName("image_url").item(0).getTextContent();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // The book is added even if every field failed, so there is one entry per
                    // best_book element.
                    list.add(b);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return list;
    }
}
