/*
 * Turns an XML product-search reply into a list of BookDTO objects, one per Item element, using a
 * DOM parse. Each field is read in its own try block, so a missing or malformed element leaves
 * only that field unset and the rest of the item is still collected. The thumbnail is taken from
 * the medium image, then the large one, then the small one. The local thumbURL carries state
 * between those three blocks, so a later block runs only if no URL was found yet. A failure
 * outside the field blocks ends parsing and returns the books gathered so far, never null.
 */
package com.vellevel.apps.mislibros.bookproviders.awsdotes;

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

class XMLBookParser {

    /**
     * The caller supplies the stream, and this method makes no close call on it.
     */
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
            // getElementsByTagName searches the whole tree in document order, so Item elements at
            // any depth are collected.
            NodeList nList = doc.getElementsByTagName("Item");
            if (nList == null) {
                return list;
            }

            for (int temp = 0; temp < nList.getLength(); temp++) {
                Node nNode = nList.item(temp);
                if (nNode != null && nNode.getNodeType() == Node.ELEMENT_NODE) {
                    BookDTO b = new BookDTO();

                    Element eElement = (Element) nNode;
                    // Only the first ItemAttributes of the item is used. If there is none, this is
                    // null, and each lookup through it below throws an exception that its own
                    // catch logs, leaving Author and Title unset.
                    Element ItemAttributes = (Element) eElement.getElementsByTagName("ItemAttributes").item(0);

                    b.Copyright = "Amazon.es Product Advertising";
                    try {
                        NodeList authors = ItemAttributes.getElementsByTagName("Author");
                        if (authors != null) {
                            // Author is reset to empty before the join. Several Author elements
                            // are joined with commas, e.g. A and B give "A, B", and zero Author
                            // elements give an empty string rather than null.
                            b.Author = "";
                            for (int i = 0; i < authors.getLength(); i++) {
                                if (!b.Author.isEmpty()) {
                                    b.Author = b.Author.concat(", ");
                                }
                                b.Author = b.Author.concat(authors.item(i).getTextContent());
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    try {
                        b.Title = ItemAttributes.getElementsByTagName("Title").item(0).getTextContent();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    try {
                        // DetailPageURL is searched under the whole Item, not under
                        // ItemAttributes.
                        b.DetailPageURL = eElement.getElementsByTagName("DetailPageURL").item(0).getTextContent();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    try {
                        // Only the first review's Content is taken. If any level is missing, the
                        // next call throws, the catch logs it, and Description stays unset.
                        Element EditorialReviews = (Element) eElement.getElementsByTagName("EditorialReviews").item(0);
                        Element EditorialReview = (Element) EditorialReviews.getElementsByTagName("EditorialReview").item(0);
                        b.Description = EditorialReview.getElementsByTagName("Content").item(0).getTextContent();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // thumbURL is shared by the three image blocks, and each later block runs only
                    // while it is still null or empty, which gives the order medium, large, small.
                    String thumbURL = null;

                    try {
                        Element MediumImage = (Element) eElement.getElementsByTagName("MediumImage").item(0);
                        if (MediumImage != null) {
                            // A MediumImage without a URL child makes item(0) null and this call
                            // throw, so thumbURL stays null and the large image is tried next.
                            thumbURL = MediumImage.getElementsByTagName("URL").item(0).getTextContent();
                            if (thumbURL != null && thumbURL.length() > 0) {
                                b.ThumbnailURL = thumbURL;
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    try {
                        // If the medium URL was present but empty, thumbURL is "" here and the
                        // large image is still tried.
                        if (thumbURL == null || thumbURL.length() == 0) {
                            Element LargeImage = (Element) eElement.getElementsByTagName("LargeImage").item(0);
                            if (LargeImage != null) {
                                thumbURL = LargeImage.getElementsByTagName("URL").item(0).getTextContent();
                                if (thumbURL != null && thumbURL.length() > 0) {
                                    b.ThumbnailURL = thumbURL;
                                }
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    try {
                        if (thumbURL == null || thumbURL.length() == 0) {
                            Element SmallImage = (Element) eElement.getElementsByTagName("SmallImage").item(0);
                            if (SmallImage != null) {
                                thumbURL = SmallImage.getElementsByTagName("URL").item(0).getTextContent();
                                if (thumbURL != null && thumbURL.length() > 0) {
                                    b.ThumbnailURL = thumbURL;
                                }
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // The book is added even when every field failed, so the list holds one entry
                    // per Item element.
                    list.add(b);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return list;
    }
}
