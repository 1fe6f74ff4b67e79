/*
 * Turns the XML reply of an ISBN lookup into BookDTO objects, one per book element directly under
 * the GoodreadsResponse root, using a DOM parse plus XPath. Each field is found with a relative
 * XPath that takes the first child of that name under the book, so same-named elements deeper in
 * the book are not matched. Every field has its own try block, so a missing or odd element leaves
 * only that field unset. Any failure outside those blocks ends parsing and returns the books
 * gathered so far.
 */
package com.vellevel.apps.mislibros.bookproviders.goodreads;

import com.vellevel.apps.mislibros.bookproviders.BookDTO;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class IsbnXMLBookParser {

    static ArrayList<BookDTO> parseBooks(InputStream is) {
        ArrayList<BookDTO> list = new ArrayList<>();
        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // If the factory rejects this feature, the exception is swallowed and parsing goes on
            // without it.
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

            XPath xpath = XPathFactory.newInstance().newXPath();
            // This absolute path matches only book children of a root named GoodreadsResponse.
            // With any other root, the node set is empty and the loop adds nothing.
            XPathExpression expr = xpath.compile("/GoodreadsResponse/book");
            NodeList nList = (NodeList) expr.evaluate(doc, XPathConstants.NODESET) ;

            if (nList == null) {
                return list;
            }

            for (int temp = 0; temp < nList.getLength(); temp++) {
                Node nNode = nList.item(temp);
                if (nNode != null && nNode.getNodeType() == Node.ELEMENT_NODE) {
                    BookDTO b = new BookDTO();

                    b.Copyright = "Goodreads";

                    // authors
                    try {
                        // ./authors[1] picks the first authors child of this book;
                        // getElementsByTagName below then finds author elements at any depth
                        // within it.
                        XPathExpression authors_expr = xpath.compile("./authors[1]");
                        Element authors = (Element) authors_expr.evaluate(nNode, XPathConstants.NODE);
                        if (authors != null) {
                            NodeList authors_list = authors.getElementsByTagName("author");
                            if (authors_list != null) {
                                // Names are joined with commas, e.g. authors A and B give "A, B".
                                // An author without a name element is skipped, and an authors
                                // element with no named author leaves Author as an empty string.
                                b.Author = "";
                                for (int i = 0; i < authors_list.getLength(); i++) {
                                    // The cast holds because getElementsByTagName returns only
                                    // elements. Only the first name element of each author is
                                    // used.
                                    NodeList author_name = ((Element) authors_list.item(i)).getElementsByTagName("name");
                                    if (author_name != null) {
                                        Element author = (Element) author_name.item(0);
                                        if (author != null) {
                                            if (!b.Author.isEmpty()) {
                                                b.Author = b.Author.concat(", ");
                                            }
                                            b.Author = b.Author.concat(author.getTextContent());
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // título
                    try {
                        XPathExpression title_expr = xpath.compile("./title[1]");
                        // Evaluating as NODE yields the first match or null. The cast to Element
                        // holds because a child-name step selects only elements.
                        Element title = (Element) title_expr.evaluate(nNode, XPathConstants.NODE);
                        if (title != null) {
                            b.Title = title.getTextContent();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // url
                    try {
                            XPathExpression url_expr = xpath.compile("./url[1]");
                            Element url = (Element) url_expr.evaluate(nNode, XPathConstants.NODE);
                            if (url != null) {
                                // The detail URL is taken as written in the reply, unlike
                                // GenericXMLBookParser, which builds it from an id.
                                b.DetailPageURL = url.getTextContent();
                            }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // descripción
                    try {
                        XPathExpression desc_expr = xpath.compile("./description[1]");
                        Element description = (Element) desc_expr.evaluate(nNode, XPathConstants.NODE);
                        if (description != null) {
                            // getTextContent joins the text of all descendants, so any child
                            // elements inside description contribute their text without their
                            // tags.
                            b.Description = description.getTextContent();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // imagen
                    try {
                        XPathExpression thumb_expr = xpath.compile("./image_url[1]");
                        Element thumbURL = (Element) thumb_expr.evaluate(nNode, XPathConstants.NODE);
                        if (thumbURL != null) {
                            // A single image_url child is read, with no fallback to other image
                            // sizes.
                            b.ThumbnailURL = thumbURL.getTextContent();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // The book is added even when every field is unset, so there is one entry per
                    // matched book element.
                    list.add(b);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return list;
    }
}
