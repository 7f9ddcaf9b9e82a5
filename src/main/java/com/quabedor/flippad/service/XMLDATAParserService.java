/*
 * Runs as a WorkManager background job that downloads a feed's data.xml from the base URL in its
 * input data. It rewrites the inline tags into bracket markup, caches that text in a local folder,
 * parses it into DataSectionItem and DataArticleItem objects and broadcasts them. If the download
 * or parse throws, doWork runs the same pipeline on the cached copy. handleData walks sections and
 * articles, builds each article's HTML through HTMLContent and imageHTMLString, gathers word
 * tokens in globalWords and image URLs in imagesURL. updateImages downloads those images after the
 * "XMLDATADidParse" broadcast. formattedImageFileName gives one naming rule shared by the remote
 * URL, the local file and the HTML src, and doWork must set the folder fields before handleData
 * runs.
 */
package com.quabedor.flippad.service;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.quabedor.flippad.activity.data_reading.DataArticleItem;
import com.quabedor.flippad.activity.data_reading.DataSectionItem;
import com.quabedor.flippad.activity.main.multi.HomeActivityMultiBottomBar;
import com.quabedor.flippad.database.DatabaseHandler;
import com.quabedor.flippad.function.Internet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * doWork returns success whether the data came from the network or the cache, and also when both
 * attempts fail with the checked exceptions it catches.
 */
public class XMLDATAParserService extends Worker {

    /**
     * Input-data key holding the feed's base URL, with no trailing slash; "/data.xml" and
     * "/images" are appended to it.
     */
    public static final String FEED_URL = "FeedURL";
    /**
     * Input-data key holding the local directory path where data.xml and the images subfolder are
     * kept.
     */
    public static final String FEED_LOCAL_FOLDER = "FeedLocalFolder";
    /**
     * Remote images base, set in doWork to the feed URL plus "/images"; handleData prefixes every
     * image URL with it.
     */
    public String onlineImagesFolder;
    public String FeedLocalFolder;
    public String FeedImagesFolder;
    /**
     * Rebuilt by each handleData call and then consumed by updateImages in the same call.
     */
    private ArrayList<String> imagesURL = new ArrayList<>();
    /**
     * Collects whitespace-split tokens from titles, chapo and body text; handleData appends to it
     * and never clears it before the broadcast.
     */
    private ArrayList<String> globalWords = new ArrayList<>();

    DatabaseHandler dbh;

    /**
     * Shares the package name constant from HomeActivityMultiBottomBar.
     */
    public static final String NOTIFICATION = HomeActivityMultiBottomBar.PACKAGE_NAME;
    public static final String MESSAGE = "FeedSyncMessage";

    /**
     * WorkManager creates this worker; all per-run setup happens in doWork, not here.
     */
    public XMLDATAParserService(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {

        // With a base of "X", the data URL becomes "X/data.xml" and the image base becomes
        // "X/images".
        String feedURL = getInputData().getString(FEED_URL);
        onlineImagesFolder = feedURL+ "/images";

        String urlString = feedURL + "/data.xml";

        // The folder and its images subfolder get the same layout as the remote side, so
        // "data.xml" and "images" are used on both ends.
        FeedLocalFolder = getInputData().getString(FEED_LOCAL_FOLDER);
        FeedImagesFolder = FeedLocalFolder + "/images";

        String localDataPath = FeedLocalFolder + "/data.xml";

        File localFolder = new File(FeedLocalFolder);
        File imagesFolder = new File(FeedImagesFolder);
        // Both directories must exist before the FileOutputStream for data.xml or any image file
        // is opened, or the write fails.
        if (!localFolder.exists()) {
            localFolder.mkdirs();
        }
        if (!imagesFolder.exists()) {
            imagesFolder.mkdirs();
        }
        try {
            // Download data.xml, turn its inline tags into bracket markup and save it when it changed
            InputStream is;
            is = new URL(urlString).openStream();
            // The whole response is decoded as UTF-8 before any tag rewriting.
            String str_data = convertInputStreamToString(is);
            // Done on raw text before parsing, so these tags become literal "[b]"-style text
            // inside the DOM instead of elements; HTMLContent later turns them back into HTML
            // tags.
            str_data = str_data.replace("<gras>", "[b]").replace("</gras>", "[/b]").replace("<italic>", "[i]").replace("</italic>", "[/i]").replace("</lien>", "[/a]");

            // Opening lien tags carry a varying destination attribute, so each full tag is found
            // by regex; for example '<lien destination="u">' becomes '[a href="u"]'.
            ArrayList<String> links = linksFromDataString2(str_data);
            String linkMod;

            for (String link : links) {
                linkMod = link.replace("<lien destination=", "[a href=").replace(">","]");
                // String.replace swaps every occurrence, so a tag that appears twice in the list
                // is already rewritten on its second pass.
                str_data = str_data.replace(link, linkMod);
            }

            // One byte stream of the rewritten text serves both the cache write and the parse.
            InputStream in = new ByteArrayInputStream(str_data.getBytes(StandardCharsets.UTF_8));
            DocumentBuilderFactory dbFactory = newDocumentBuilderFactory();

            // The cache holds the rewritten form, so an unchanged feed compares equal and the file
            // is not rewritten.
            File localDataFile = new File(FeedLocalFolder, "data.xml");
            String text = "";
            if (localDataFile.exists()) {
                text = convertInputStreamToString(new FileInputStream(localDataPath));
            }
            if (!str_data.equals(text)) {
                // try-with-resources closes the file even if a write throws; the finally log runs
                // in both cases.
                try (OutputStream output = new FileOutputStream(localDataFile)) {
                    byte[] buffer = new byte[4096];
                    int n;
                    while (-1 != (n = in.read(buffer))) {
                        output.write(buffer, 0, n);
                    }
                    output.flush();
                } finally {
                    Log.d("Data Updated", "Data Updated");
                }
            }

            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();

            Log.d("Chiasse", "Chiasse 0");
            // ByteArrayInputStream.reset returns to its mark, which is position 0 when no mark was
            // set, so the parser sees the full text.
            in.reset(); // the saved copy above may have read it to the end
            Document doc = dBuilder.parse(in);
            Log.d("Chiasse", "Chiasse 1");
            handleData(doc);
            in.close();
        } catch (Exception e) {
            // Fall back to the locally saved data.xml
            try {
                // With no cached file this throws FileNotFoundException, which is caught below and
                // only printed.
                InputStream inputStream = new FileInputStream(new File(FeedLocalFolder, "data.xml"));
                String str_data = convertInputStreamToString(inputStream);
                // On the cached text, which was saved already rewritten, these replacements and
                // the link rewrite find no tags and leave it unchanged.
                str_data = str_data.replace("<gras>", "[b]").replace("</gras>", "[/b]").replace("<italic>", "[i]").replace("</italic>", "[/i]").replace("</lien>", "[/a]");

                ArrayList<String> links = linksFromDataString2(str_data);
                String linkMod;

                for (String link : links) {
                    linkMod = link.replace("<lien destination=", "[a href=").replace(">","]");
                    str_data = str_data.replace(link, linkMod);
                }

                InputStream in = new ByteArrayInputStream(str_data.getBytes(StandardCharsets.UTF_8));
                DocumentBuilderFactory dbFactory = newDocumentBuilderFactory();
                DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                Document doc = dBuilder.parse(in);
                handleData(doc);
                in.close();
            } catch (ParserConfigurationException | SAXException | IOException pe) {
                pe.printStackTrace();
            } catch (URISyntaxException pe) {
                pe.printStackTrace();
            }
            // The original network or parse failure is printed after the fallback attempt,
            // whatever that attempt's outcome.
            e.printStackTrace();
        }
        return Result.success();
    }

    // Keeps the parser from resolving external entities declared in the feed
    static DocumentBuilderFactory newDocumentBuilderFactory() {
        // If the first setFeature throws, the second is never tried and the factory is returned
        // with its defaults.
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        try {
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
            // The platform parser does not support these features
        }
        return dbFactory;
    }

    /**
     * Fills the section and article objects from the parsed DOM, broadcasts them with globalWords,
     * then downloads the images; image files may still be missing when receivers handle the
     * broadcast.
     */
    private void handleData(Document doc) throws IOException, URISyntaxException {


        // Document-order scan of every image element at any depth, whether in sections, articles
        // or paragraphs, so the download list covers all referenced images; duplicate names are
        // kept.
        NodeList imagesNodeList = doc.getElementsByTagName("image");
        Element image;
        String imageFormattedName;
        String imageName;
        imagesURL = new ArrayList<>();

        for (int i = 0; i < imagesNodeList.getLength(); i++) {
            image = (Element) imagesNodeList.item(i);
            imageFormattedName = formattedImageFileName(image.getAttribute("href"));
            // The remote file is expected under the same reformatted name as the local one, for
            // example "X/images/photo_opt.jpg".
            imageName = onlineImagesFolder + "/" +imageFormattedName;
            imagesURL.add(imageName);
            Log.d("fiotte", imageName);

        }

        Element myElement;
        // Merges adjacent text nodes before getValue and getTextContent read article text; the
        // image scan above does not depend on this.
        doc.getDocumentElement().normalize();

        //Obtenir chaque section one by one
        NodeList nodeListSections = doc.getElementsByTagName("section");

        ArrayList<DataSectionItem> sectionItems = new ArrayList<>();
        DataSectionItem dataSectionItem;

        // getElementsByTagName finds section elements at any depth, so a section nested in another
        // is visited on its own as well.
        for (int temp = 0; temp < nodeListSections.getLength(); temp++) {
            ArrayList<DataArticleItem> articleItems = new ArrayList<>();

            Node thisSectionNode = nodeListSections.item(temp);

            if (thisSectionNode.getNodeType() == Node.ELEMENT_NODE) {
                Element thisSectionElement = (Element) thisSectionNode;

                //Obtenir chaque article one by one
                NodeList nodeListArticles = thisSectionElement.getElementsByTagName("article");

                // Articles are matched at any depth below the section.
                for (int temp2 = 0; temp2 < nodeListArticles.getLength(); temp2++) {
                    Node nNode = nodeListArticles.item(temp2);

                    // L’élément courant est-il un nœud ?
                    if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                        myElement = (Element) nNode;

                        // On récupère les caractéristique de premier enfant dans l’élément courant
                        String articleTitle = getValue("titre", myElement).replace("\u2029", " ").trim();
                        String chapo = getValue("chapo", myElement).replace("\u2029", " ").trim();
                        // getAttribute returns an empty string when the attribute is absent, so
                        // date and auteur are never null.
                        String date = myElement.getAttribute("date");
                        String auteur = myElement.getAttribute("auteur");

                        Element mainImageElement = null;
                        String mainImage = "";
                        String defaultImage = "";

                        // Only a direct child image counts as the main image, and the first one
                        // wins.
                        NodeList children = myElement.getChildNodes();
                        for (int i = 0; i < children.getLength(); i++) {
                            Node child = children.item(i);
                            if (child.getNodeName().equals("image")) {
                                mainImageElement = (Element) child;
                                imageFormattedName = formattedImageFileName(mainImageElement.getAttribute("href"));
                                mainImage = imageFormattedName;
                                break;
                            }
                        }

                        // Without a direct image, the first image anywhere inside the article, for
                        // example inside a paragraphe, becomes defaultImage while mainImage stays
                        // empty, so the HTML header image is left out.
                        if (mainImage.length() < 1) {
                            NodeList nodeList = myElement.getElementsByTagName("image");
                            if (nodeList.getLength() > 0) {
                                imageFormattedName = formattedImageFileName(((Element) nodeList.item(0)).getAttribute("href"));
                                defaultImage = imageFormattedName;
                            }
                        } else {
                            defaultImage = mainImage;
                        }

                        String summary = summaryContent(myElement);

                        DataArticleItem dataArticleItem = new DataArticleItem(date,auteur,articleTitle,mainImage,defaultImage,chapo, summary,
                        HTMLContent(mainImageElement, myElement,thisSectionElement.getAttribute("nom")), FeedImagesFolder);

                        // A trimmed title has no leading whitespace, so split yields no empty
                        // token; an article with no texte gives plainContent "" and adds a single
                        // empty string.
                        globalWords.addAll(Arrays.asList(articleTitle.split("\\s+")));
                        String contentBody = plainContent(myElement);
                        globalWords.addAll(Arrays.asList(contentBody.split("\\s+")));
                        // chapo is only tokenized when present, unlike the body text.
                        if (chapo.length() > 0) {
                            globalWords.addAll(Arrays.asList(chapo.split("\\s+")));
                        }

                        articleItems.add(dataArticleItem);
                    }
                }
                // A section's image is its first direct child image, or "" if it has none.
                NodeList sectionChildNodes = thisSectionElement.getChildNodes();
                String defaultImage = "";
                for (int i = 0; i < sectionChildNodes.getLength(); i++) {
                    Node child = sectionChildNodes.item(i);
                    if (child.getNodeName().equals("image")) {
                        Element mainImageElement = (Element) child;
                        imageFormattedName = formattedImageFileName(mainImageElement.getAttribute("href"));
                        defaultImage = imageFormattedName;
                        break;
                    }
                }
                dataSectionItem = new DataSectionItem(thisSectionElement.getAttribute("nom"), getValue("titre", thisSectionElement), thisSectionElement.getAttribute("couleur"), defaultImage, getValue("texte", thisSectionElement), articleItems, FeedImagesFolder);
                sectionItems.add(dataSectionItem);
            }
        }
        Intent intent = new Intent("XMLDATADidParse");
        // The ArrayList goes through the Serializable overload of putExtra.
        intent.putExtra("sections", sectionItems);
        intent.putStringArrayListExtra("globalWords", globalWords);
        getApplicationContext().sendBroadcast(intent);

        // Download Images block
        updateImages();
    }

    /**
     * Returns the full text content of the first direct child with the tag, including descendants'
     * text and any bracket markup, or "" when no such child exists.
     */
    private static String getValue(String tag, Element element) {
        NodeList children = element.getChildNodes();

        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeName().equals(tag)) {
                return child.getTextContent();
            }
        }
        return "";
    }

    /**
     * Builds a complete standalone HTML page for one article with the header image, title, section
     * name and date, chapo, and then each paragraphe's texte, sous-titre and image children in
     * document order.
     */
    private String HTMLContent(Element mainImageElement, Element myElement, String thisArticleSection) throws UnsupportedEncodingException, URISyntaxException {

        // Double spaces are collapsed once per pair, so three spaces become two.
        String articleTitle = getValue("titre", myElement).replace("\u2029", " ").replace("  ", " ").trim();
        String chapo = getValue("chapo", myElement).replace("\u2029", "<br>>").trim();
        String date = myElement.getAttribute("date");
        String auteur = myElement.getAttribute("auteur");

        StringBuilder htmlContent = new StringBuilder();

        htmlContent.append("<html><head><meta name = \"viewport\" content =\"initial-scale = 1.0, user-scalable = no, width = device-width\"><style>div{max-width:100% !important;}; iframe{position: absolute; top: 0; left: 0; width: 100%; height: 100%; border: 0;} @font-face {font-family: 'sans-serif-light';}</style></head><body style='margin:0; padding:0;'>");
        htmlContent.append("<style><!--a:link { color: #fff; text-decoration: none}-->");
        htmlContent.append("<!--a:visited { color: #FFF; text-decoration: none}-->");
        htmlContent.append("</style><div>");

        // Null when the article has no direct child image; the header image is then skipped.
        if (mainImageElement != null) {
            htmlContent.append(imageHTMLString(mainImageElement, true));
        }

        htmlContent.append("<p style = 'text-align: left; -webkit-hyphens: auto; text-transform:uppercase; color:#fff; padding-top:40px; margin-left:20px; margin-right:20px'><font size='5'><b>");
        htmlContent.append(articleTitle.replace("<br><br>","<br>") + "</b></font></p>");


        htmlContent.append("<p style='text-align: left; -webkit-hyphens: auto; color:#fff; margin-left:20px; margin-right:20px'><font face='sansSerif' size='3'>");
        // The section name and date are HTML-encoded, while the title and chapo are appended as
        // plain DOM text.
        htmlContent.append(TextUtils.htmlEncode(thisArticleSection.toUpperCase()));

        if (date.length() > 0) {
            htmlContent.append(" | Publié le ").append(TextUtils.htmlEncode(date));
        }
        htmlContent.append("</font></p>");

        if (chapo.length() > 0) {
            htmlContent.append("<p style='text-align: justify; -webkit-hyphens: auto; margin-left:20px; margin-right:20px;'><font size='4' color='#fff'>");
            htmlContent.append(chapo);
            htmlContent.append("</font></p><br>");
        }

        htmlContent.append("<div style='display: grid; margin-left:20px; margin-right:20px;'>");
        // paragraphe elements are matched at any depth inside the article.
        NodeList paragraphs = myElement.getElementsByTagName("paragraphe");
        for (int a = 0; a < paragraphs.getLength(); a++) {
            Node paragraph = paragraphs.item(a);
            NodeList children = paragraph.getChildNodes();
            htmlContent.append("<div style='margin-bottom: 0px; display: inline-block;'>");
            for (int i = 0; i < children.getLength(); i++) {
                Node child = children.item(i);
                // texte is serialized as XML rather than read as text, so its nested markup, such
                // as sous-titre elements, reaches the string replacements below.
                if (child.getNodeName().equals("texte")) {
                    htmlContent.append("<p style='text-align: justify; -webkit-hyphens: auto; margin-bottom:16px;'><font size='4' color='#fff'>");
                    String trouver = null;
                    try {
                        trouver = nodeToString(child);
                    } catch (TransformerException te) {
                        te.printStackTrace();
                    }
                    trouver = trouver.replace("\u2029\u2029\u2029", "<br>").trim().replace("\u2029\u2029", "<br>").trim().replace("\u2029", "<br>").trim().replace("[b]", "<b>").replace("[/b]", "</b>").replace("[i]", "<i>").replace("[/i]", "</i>").replace("[/a]","</a></b>").replace("<sous-titre>","<p style='text-align: justify; -webkit-hyphens: auto; text-transform: uppercase;'><font size='4' color='#FFF'><b>").replace("</sous-titre>","</b></font></p>").replace("</p><br>","</p>").replace("</p> <br>","</p>");
                    // Turns the bracket links back into anchors, for example '[a href="u"]' into
                    // '<a href="u">'; the lazy regex stops at the first "]", so only that bracket
                    // changes.
                    ArrayList<String> links = linksFromDataString(trouver);
                    String linkMod;
                    for (String link : links) {
                        linkMod = link.replace("[a href=", "<a href=").replace("]",">");
                        trouver = trouver.replace(link, linkMod);
                    }
                    htmlContent.append(trouver.trim());
                    htmlContent.append("</font></p>");
                }
                // A sous-titre that is a direct paragraphe child keeps only its text content, with
                // separators turned into breaks.
                if (child.getNodeName().equals("sous-titre")) {
                    String sousTitre = child.getTextContent().replace("\u2029", "<br>").trim();
                    htmlContent.append("<p style='text-align: justify; -webkit-hyphens: auto; text-transform: uppercase;'><font size='4' color='#FFF'><b>");
                    htmlContent.append(sousTitre);

                    htmlContent.append("</b></font></p>");
                }

                // Inline images use non-highlight sizing from the image's taille attribute.
                if (child.getNodeName().equals("image")) {
                    htmlContent.append(imageHTMLString((Element) child, false));
                }
            }
            htmlContent.append("</div>");
        }

        htmlContent.append("</div></div></body></html>");


        return htmlContent.toString();
    }

    /**
     * Serializes the node including its own start and end tags, indented, and also prints the
     * result to standard output.
     */
    private static String nodeToString(Node node) throws TransformerException {
        StringWriter sw = new StringWriter();
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        t.transform(new DOMSource(node), new StreamResult(sw));
        String xml = sw.toString();
        System.out.println(xml);
        return xml;
    }

    private ArrayList<String> linksFromDataString(String string2Parse) {
        ArrayList<String> linksFound = new ArrayList<String>();
        // Lazy match ends each link at its first "]", so two links on one line are found
        // separately.
        String pattern = "(\\[a href=).*?\\]";

        Pattern r = Pattern.compile(pattern);
        Matcher m = r.matcher(string2Parse);

        while (m.find()) {
            String trouver = m.group();
            linksFound.add(trouver);
        }
        return linksFound;
    }

    private ArrayList<String> linksFromDataString2(String string2Parse) {
        ArrayList<String> linksFound = new ArrayList<String>();
        // Matches an opening lien tag up to its first ">", which is the tag's own closing bracket.
        String pattern = "(<lien destination=).*?>";

        Pattern r = Pattern.compile(pattern);
        Matcher m = r.matcher(string2Parse);

        while (m.find()) {
            String trouver = m.group();
            linksFound.add(trouver);
        }
        return linksFound;
    }

        /**
         * Returns the raw chapo when it is non-empty, without trimming and keeping separators;
         * otherwise it joins every texte with its bracket markup and links stripped, adding a
         * trailing space after each.
         */
        private String summaryContent(Element myElement) {

        String chapo = getValue("chapo", myElement);

        if (chapo.length() > 0) {
            return chapo;
        } else {
            StringBuilder htmlContent = new StringBuilder("");

            NodeList paragraphs = myElement.getElementsByTagName("paragraphe");
            for (int a = 0; a < paragraphs.getLength(); a++) {
                Node paragraph = paragraphs.item(a);
                NodeList children = paragraph.getChildNodes();
                for (int i = 0; i < children.getLength(); i++) {
                    Node child = children.item(i);
                    if (child.getNodeName().equals("texte")) {
                        htmlContent.append((child.getTextContent()).replace("[b]", "").replace("[/b]", "").replace("[i]", "").replace("[/i]", "").replace("[subtitle]", "").replace("[/subtitle]", "").replaceAll("\\[a href=.*?\\]", "").replace("[/a]", "").replace("\u2029", " ").trim());
                        htmlContent.append(" ");
                    }
                }
            }
            return htmlContent.toString();
        }
    }

    /**
     * Same text walk as summaryContent, but link brackets such as '[a href="u"]' and "[/a]" are
     * kept, so their tokens reach globalWords.
     */
    private String plainContent(Element myElement) {

        StringBuilder htmlContent = new StringBuilder("");

            NodeList paragraphs = myElement.getElementsByTagName("paragraphe");
            for (int a = 0; a < paragraphs.getLength(); a++) {
                Node paragraph = paragraphs.item(a);
                NodeList children = paragraph.getChildNodes();
                for (int i = 0; i < children.getLength(); i++) {
                    Node child = children.item(i);
                    if (child.getNodeName().equals("texte")) {
                        htmlContent.append((child.getTextContent()).replace("[b]", "").replace("[/b]", "").replace("[i]", "").replace("[/i]", "").replace("[subtitle]", "").replace("[/subtitle]", "").replace("\u2029", " ").trim());
                        htmlContent.append(" ");
                    }
                }
            }
        return htmlContent.toString();
    }

    //convert InputStream to String
    private static String convertInputStreamToString(InputStream inputStream) throws IOException {
        // Reads until end of stream in 32 KB chunks; the caller keeps ownership of the stream,
        // which is not closed here.
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        int bufferSize = 32768;
        byte[] buffer = new byte[bufferSize];
        int len;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }
        return byteBuffer.toString("UTF-8");
    }

    /**
     * Returns a div holding one image, linked when lien is set, with a video icon overlay for
     * YouTube links and a caption paragraph.
     */
    private String imageHTMLString(Element e, Boolean highlightMode) throws UnsupportedEncodingException, URISyntaxException {

        StringBuilder htmlContent = new StringBuilder();
        htmlContent.append("<div style='float:left; position:relative; width:");

        String photoLink = e.getAttribute("lien");
        String size = e.getAttribute("taille");
        String image = formattedImageFileName((e.getAttribute("href")));
        File file = new File(FeedImagesFolder + "/" + image);


        String maxWidth = "100%";
        String sizeMod;
        String legendMarginLR = "16px";
        String topMod;

        // Sizing: highlight uses full width with no margin; otherwise M on a tablet is 50%, S is
        // 15% on a tablet or 30% on a phone, and any other size stays at 100% with a 16px top.
        if (highlightMode) {
            topMod = "0px";
            sizeMod = "0px";
        } else {
            if (size.equals("M") && isDeviceTablet()) {
                maxWidth = "50%";
                sizeMod = "16px";
                topMod = "20px";
            } else {
                sizeMod = "0px";
                topMod = "16px";
            }

            // These checks come after the M branch, so an S image overrides only the values that
            // branch left in place.
            if (size.equals("S") && isDeviceTablet()) {
                maxWidth = "15%";
                sizeMod = "16px";
                topMod = "20px";
            }
            if (size.equals("S") && !isDeviceTablet()) {
                maxWidth = "30%";
                sizeMod = "16px";
                topMod = "20px";
            }
        }

        htmlContent.append(maxWidth);

        htmlContent.append(" !important; height: auto !important; margin-left: 0; margin-right: " + sizeMod + "; margin-bottom: 16px; top:")
                .append(topMod).append(";'>");

        if (photoLink.length() > 0) {
            htmlContent.append("<a href='").append(TextUtils.htmlEncode(photoLink));
            htmlContent.append("'>");
            // max-height is the screen width in pixels, written as a float such as "1080.0px"; the
            // src points at the local images folder using the reformatted name.
            htmlContent.append("<img style='margin-left: auto; margin-right: auto; width:100% !important; height: auto !important; max-height: " + screenWidth() + "px; object-fit: cover; margin-bottom: 8px; margin-top: 0px;' src='file://" + FeedImagesFolder + "/" + TextUtils.htmlEncode(image) + "'/>");
            if (isYoutubeVideo(photoLink)) {
                htmlContent.append("<img style='position: absolute; top: 50%; left: 50%; transform: translate(-50%, -50%); width:72px; height: 72px;' src='file:///android_asset/img/video_icon.png'/>");
            }
            htmlContent.append("</a>");
        } else {
            htmlContent.append("<img style=' width:100% !important; height: auto !important; max-height: " + screenWidth() + "px; object-fit: cover; margin-bottom: 0px; margin-top: 0px;' src='file://" + FeedImagesFolder + "/" + TextUtils.htmlEncode(image) + "'/>");
        }

        if (e.getAttribute("legende") != null) {
            // Inline images keep the caption flush with the image, while the header image insets
            // it by 16px on each side.
            if (!highlightMode) {
                legendMarginLR = "0px";
            } else {
                legendMarginLR = "16px";
            }

            htmlContent.append("<p style='text-align: left; -webkit-hyphens: auto; margin-left:" + legendMarginLR + "; margin-right:" + legendMarginLR + "; margin-bottom:24px'><i><font face='HelveticaNeue-Light' size='3' color='#FFF'>");
            htmlContent.append(TextUtils.htmlEncode(e.getAttribute("legende")));
            htmlContent.append("</font></i></p>");
        }
        htmlContent.append("</div>");
        return htmlContent.toString();
    }

    /**
     * Maps an href to a local file name by taking the last segment of the decoded path, turning
     * spaces and certain accented or symbol characters into "_", swapping the extension for
     * "_opt.jpg". For example, "dir/été 1.png" becomes "été_1", then "_t__1_opt", then
     * "_t__1_opt.jpg".
     */
    private String formattedImageFileName(String image) throws UnsupportedEncodingException {

        String decoded = Uri.decode(image);
        String imageFormattedName = decoded.substring(decoded.lastIndexOf("/") + 1);
        imageFormattedName = imageFormattedName.replace(" ", "_");

        int posDot = imageFormattedName.lastIndexOf(".");
        // A name without a dot keeps its whole text before the suffix is added.
        String thisImageName = posDot < 0 ? imageFormattedName : imageFormattedName.replace(imageFormattedName.substring(posDot), "");

        imageFormattedName = thisImageName + "_opt";

        imageFormattedName = imageFormattedName.replace("é", "_");
        imageFormattedName = imageFormattedName.replace("è", "_");
        imageFormattedName = imageFormattedName.replace("à", "_");
        imageFormattedName = imageFormattedName.replace("ù", "_");
        imageFormattedName = imageFormattedName.replace("ê", "_");
        imageFormattedName = imageFormattedName.replace("û", "_");
        imageFormattedName = imageFormattedName.replace("î", "_");
        imageFormattedName = imageFormattedName.replace("â", "_");
        imageFormattedName = imageFormattedName.replace("ï", "_");
        imageFormattedName = imageFormattedName.replace("ô", "_");
        imageFormattedName = imageFormattedName.replace("œ", "_");
        imageFormattedName = imageFormattedName.replace("@", "_");
        imageFormattedName = imageFormattedName.replace("©", "_");
        imageFormattedName = imageFormattedName.replace("©", "_");
        imageFormattedName = imageFormattedName.replace("©", "_");
        imageFormattedName = imageFormattedName.replace("©", "_");

        Log.d("Chier", imageFormattedName);

        // The result always ends in ".jpg", whatever the source extension was.
        imageFormattedName += ".jpg";
        return imageFormattedName;
    }


    /**
     * Downloads each listed image whose local file is missing or empty, and broadcasts
     * "ImageDidDownload" with the file name after each success.
     */
    private void updateImages() throws IOException {

        HttpURLConnection urlConnection = null;
        // When offline, nothing is downloaded and existing files stay as they are.
        if (!Internet.isOnline(getApplicationContext())) {
            return;
        }

        String lastWordRaw;
        for (String urlString : imagesURL) {
            // The last URL segment equals the formattedImageFileName result, so it matches the
            // local file the HTML references.
            lastWordRaw = urlString.substring(urlString.lastIndexOf("/") + 1);
            File file = new File(FeedImagesFolder + "/" +lastWordRaw);

                long fileSize = 0;
                if (file.exists()) {
                    fileSize = file.length();
                }
                // Files with any content are treated as complete and skipped, so a duplicate URL
                // in the list is fetched only once.
                if (fileSize < 1) {
                try {
                    URL url = new URL(urlString);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setConnectTimeout(10000);
                    urlConnection.setReadTimeout(10000);

                    //connect
                    urlConnection.connect();
                    //create a new file, to save the downloaded file
                    file.createNewFile();

                    FileOutputStream fileOutputStream = new FileOutputStream(file);
                    // For an HTTP error status getInputStream throws, the catch below runs, and
                    // the empty file created above is deleted.
                    InputStream inputStream = urlConnection.getInputStream();

                    byte[] buffer = new byte[16384]; //that is 16KB
                    int bufferLength = 0; //used to store a temporary size of the buffer

                    while ((bufferLength = inputStream.read(buffer)) > 0 ) {
                        fileOutputStream.write(buffer, 0, bufferLength);
                    }

                    fileOutputStream.flush();

                    fileOutputStream.close();

                    Intent intent = new Intent("ImageDidDownload");
                    intent.putExtra("image",lastWordRaw);
                    getApplicationContext().sendBroadcast(intent);
                }
                catch (Exception e) {
                    Log.i("Download error", "doInBackground - exception" + e.getMessage());
                    e.printStackTrace();
                    file.delete(); // a partial file would never be fetched again
                }
            }
        }
    }

    private boolean isYoutubeVideo(String photoLink) {

        // Text after the first "&" is dropped, so a link carrying extra parameters is still tested
        // only on its base part and video id.
        String string2Parse = photoLink.split("&",2)[0];
        // The whole remaining string must match, and the id must be at least 10 word or hyphen
        // characters.
        String pattern = "(?:https?:\\/\\/)?(?:www\\.)?youtu(?:\\.be|be\\.com)\\/(?:watch\\?v=|embed\\/)?([\\w-]{10,})";
        Pattern r = Pattern.compile(pattern);
        Matcher m = r.matcher(string2Parse);

        if (m.matches()) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isDeviceTablet(){

        WindowManager windowManager =
                (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);

        // Physical size in inches from pixels over dpi; for example, 1080x1920 at 420 dpi gives
        // about 2.57 by 4.57, a diagonal of about 5.25, so not a tablet.
        float yInches= displayMetrics.heightPixels/displayMetrics.ydpi;
        float xInches= displayMetrics.widthPixels/displayMetrics.xdpi;
        double diagonalInches = Math.sqrt(xInches*xInches + yInches*yInches);
        // A diagonal of 7 inches or more counts as a tablet.
        if (diagonalInches>=7){
            return true;
        }else{
            return false;
        }
    }

    private float screenWidth () {
        WindowManager windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);

        // Returned as a float, so string concatenation writes it with a decimal part, such as
        // "1080.0".
        return displayMetrics.widthPixels;
    }
}
