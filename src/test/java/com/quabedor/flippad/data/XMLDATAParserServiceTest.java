/*
 * Runs the XMLDATAParserService worker through WorkManager and inspects its broadcasts.
 * "XMLDATADidParse" carries the parsed sections and a "globalWords" list, and one
 * "ImageDidDownload" is counted per saved image. Results are compared with the stub feed under
 * stubs/content, whose images must land byte for byte in the cite-hebdo folder of the app's files.
 * Other cases serve a hand-made feed from TestHttpServer with one image cut short. They also rerun
 * the worker on an unchanged or unreachable feed, where the saved data must come back with no new
 * downloads.
 */
package com.quabedor.flippad.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.quabedor.flippad.AppHarness;
import com.quabedor.flippad.TestHttpServer;
import com.quabedor.flippad.activity.data_reading.DataArticleItem;
import com.quabedor.flippad.activity.data_reading.DataSectionItem;
import com.quabedor.flippad.service.XMLDATAParserService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** XMLDATAParserService against the served data/cite-hebdo. */
@RunWith(RobolectricTestRunner.class)
public class XMLDATAParserServiceTest {
    private static final String FEED = "https://localhost:8443/kiosk/data/cite-hebdo";
    private Application app;
    private File folder;

    @Before
    public void setUp() throws Exception {
        AppHarness.startServer();
        AppHarness.startProcess();
        app = RuntimeEnvironment.getApplication();
        // The worker's local folder; parsed images go to its "images" subfolder.
        folder = new File(app.getFilesDir(), "cite-hebdo");
    }

    private List<Intent> sent(String action) {
        // Robolectric keeps every broadcast of the test, so counts grow across runs; callers
        // compare counts taken before and after.
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction())).collect(Collectors.toList());
    }

    /** Runs the worker with the Data that DataHomeViewController gives it; returns its one broadcast. */
    private Intent parse(String feedURL) throws Exception {
        // Counted first so that exactly one new result per run can be required, and that new one
        // (at index before) is returned.
        int before = sent("XMLDATADidParse").size();
        WorkManager.getInstance(app).enqueue(new OneTimeWorkRequest.Builder(XMLDATAParserService.class)
                .setInputData(new Data.Builder().putString("FeedURL", feedURL).putString("FeedLocalFolder", folder.getPath()).build()).build());
        AppHarness.settle();
        List<Intent> parsed = sent("XMLDATADidParse");
        assertEquals(before + 1, parsed.size());
        return parsed.get(before);
    }

    @SuppressWarnings("unchecked")
    private static ArrayList<DataSectionItem> sections(Intent parsed) {
        // Sections come back as a Serializable ArrayList extra, hence the unchecked cast.
        return (ArrayList<DataSectionItem>) parsed.getSerializableExtra("sections");
    }

    /**
     * One line per section (name|title|image), then one per article (title|summary|html), so two
     * runs compare as one string.
     */
    private static String dump(ArrayList<DataSectionItem> sections) {
        StringBuilder out = new StringBuilder();
        for (DataSectionItem s : sections) {
            out.append(s.getName()).append('|').append(s.getTitle()).append('|').append(s.getImage()).append('\n');
            for (DataArticleItem a : s.getArticles()) out.append(a.getTitle()).append('|').append(a.getSummary()).append('|').append(a.getHTMLContent()).append('\n');
        }
        return out.toString();
    }

    @Test
    public void parsesSectionsArticlesHtmlAndImagesAndBroadcastsThem() throws Exception {
        Intent parsed = parse(FEED);
        ArrayList<DataSectionItem> sections = sections(parsed);
        assertEquals(2, sections.size());
        DataSectionItem news = sections.get(0), sports = sections.get(1);
        String images = folder.getPath() + "/images";
        // The colour comes back as hex without '#', and the local image dir is the folder's
        // "images".
        assertEquals(List.of("Actualité", "La ville cette semaine", "E4572E", "Transports, culture et vie de quartier.", "actualite_opt.jpg", images),
                List.of(news.getName(), news.getTitle(), news.getColor(), news.getText(), news.getImage(), news.getLocalImageDir()));
        assertEquals(List.of("Sports", "2E86AB", "sports_opt.jpg"), List.of(sports.getName(), sports.getColor(), sports.getImage()));
        assertEquals(List.of("Le tramway entre en service", "La médiathèque ouvre le jeudi soir", "Le marché des producteurs s'agrandit"),
                news.getArticles().stream().map(DataArticleItem::getTitle).collect(Collectors.toList()));
        assertEquals(3, sports.getArticles().size());

        DataArticleItem tram = news.getArticles().get(0);
        // Image and summary image are the same file here, and with a chapo the summary is the
        // chapo.
        assertEquals(List.of("14/12/2026", "Claire Martin", "tramway_opt.jpg", "tramway_opt.jpg", "Douze mille voyageurs le premier jour.", "Douze mille voyageurs le premier jour."),
                List.of(tram.getDate(), tram.getAuthor(), tram.getImage(), tram.getSummaryImage(), tram.getChapo(), tram.getSummary()));
        String html = tram.getHTMLContent();
        for (String part : new String[]{"src='file://" + images + "/tramway_opt.jpg'", "La station Gare", "<b>Le tramway entre en service</b>",
                "ACTUALITÉ | Publié le 14/12/2026", "<b>Douze minutes</b>", "la <b>gare</b> au <i>campus</i>",
                "<a href=\"https://www.example.org/tram\">Voir le plan</a>", "src='file://" + images + "/trace_opt.jpg'", "Le tracé",
                "Un tram passe toutes les six minutes"})
            assertTrue(part, html.contains(part));
        // without chapo the summary is the text, without markup
        assertEquals("Les portes restent ouvertes jusqu'à 22 heures chaque jeudi, avec des lectures pour les enfants. ", news.getArticles().get(1).getSummary());
        assertEquals("Le départ sera donné quai Nord. Inscriptions ", sports.getArticles().get(1).getSummary());
        String handball = sports.getArticles().get(0).getHTMLContent();
        // A video shows as a link with video_icon.png.
        assertTrue(handball, handball.contains("<a href='https://www.youtube.com/watch?v=aBcDeFgHiJk'>") && handball.contains("video_icon.png"));
        assertTrue(parsed.getStringArrayListExtra("globalWords").containsAll(List.of("tramway", "piscine", "bassins")));

        File served = new File("stubs/content/kiosk/data/cite-hebdo/images");
        String[] names = served.list();
        // One ImageDidDownload for each file in the served images folder, and each saved copy is
        // identical to it.
        assertEquals(names.length, sent("ImageDidDownload").size());
        for (String name : names)
            assertArrayEquals(name, Files.readAllBytes(new File(served, name).toPath()), Files.readAllBytes(new File(images, name).toPath()));
    }

    @Test
    public void anImageNamedWithoutDotIsFetchedAndOneCutShortIsNotKept() throws Exception {
        // Each href maps to images/<name>_opt.jpg under the feed: "photos/photo" has no dot and
        // becomes photo_opt.jpg, and "photos/cut.jpg" becomes cut_opt.jpg.
        String data = "<data><section nom=\"Une\"><image href=\"photos/photo\"/><article><titre>Titre</titre>"
                + "<image href=\"photos/cut.jpg\"/></article></section></data>";
        byte[] jpg = Files.readAllBytes(new File("stubs/content/kiosk/data/cite-hebdo/images/sports_opt.jpg").toPath());
        // The worker is given the folder rather than the file, so the URL returned for data.xml is
        // cut back to /made.
        String feed = TestHttpServer.serve("/made/data.xml", data.getBytes(StandardCharsets.UTF_8), false).replace("/data.xml", "");
        TestHttpServer.serve("/made/images/photo_opt.jpg", jpg, false);
        // Served with drop, this sends half the bytes and then breaks the connection.
        TestHttpServer.serve("/made/images/cut_opt.jpg", jpg, true);
        assertEquals("photo_opt.jpg", sections(parse(feed)).get(0).getImage());
        assertArrayEquals(jpg, Files.readAllBytes(new File(folder, "images/photo_opt.jpg").toPath()));
        // The partial download is not kept.
        assertFalse(new File(folder, "images/cut_opt.jpg").exists());
    }

    @Test
    public void rereadsTheSavedDataWhenUnchangedOrUnreachable() throws Exception {
        String first = dump(sections(parse(FEED)));
        // Counted after the first run: neither rerun may download an image again.
        int images = sent("ImageDidDownload").size();
        assertEquals(first, dump(sections(parse(FEED))));
        // A feed URL that is not served gives back the same saved data.
        assertEquals(first, dump(sections(parse(FEED + "-gone"))));
        assertEquals(images, sent("ImageDidDownload").size());
    }
}
