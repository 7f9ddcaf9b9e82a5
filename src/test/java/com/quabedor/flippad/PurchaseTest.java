/*
 * Robolectric tests of the issue detail screen, of purchases and of the featured card's buttons,
 * built on the KioskSteps and AppHarness helpers. Each test launches the home screen, taps a card
 * or a button and builds a new activity from the intent that was started. Several are recreated as
 * on a rotation to check that the intent alone carries the issue. Tapping the buy button brings an
 * error alert, and a purchase passed straight to onPurchasesUpdated is not recorded. Only an id
 * added to home.purchasedIssues and announced in a "purchasesUpdate" broadcast makes the card open
 * the full reader.
 */
package com.quabedor.flippad;

import static com.quabedor.flippad.AppHarness.*;
import static com.quabedor.flippad.KioskSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ImageView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.quabedor.flippad.activity.main.ReadMoreActivity;
import com.quabedor.flippad.activity.main.ReadingModeDialogActivity;
import com.quabedor.flippad.activity.main.SubscriptionActivity;
import com.quabedor.flippad.activity.main.multi.HomeActivityMultiBottomBar;
import com.quabedor.flippad.activity.main.multi.PublicationDescription;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    /**
     * The card's text as the grid shows it: the title and the issue on two lines, which tapCard
     * uses to find the card.
     */
    private static final String NOVEMBER = "Le Mag\nNovembre 2026"; // kiosk.mag.2026.11, 2.99, with a sample

    @Test
    public void theDetailScreenShowsTheIssueAndItsButtonsLeadOn() throws Exception {
        HomeActivityMultiBottomBar home = launchHome();
        // recreated as on a rotation, it still shows its issue
        PublicationDescription screen = Robolectric.buildActivity(PublicationDescription.class, tapCard(home, NOVEMBER)).setup().recreate().get();
        assertTrue(shown(screen).toString(), shown(screen).containsAll(List.of("LE MAG", "Novembre 2026", "2.99€", "Aperçu", "S'abonner",
                "Les vendanges tardives sur les coteaux et un boulanger de quartier. Extrait gratuit disponible.")));
        // The cover is set later than the texts, so the test polls for its drawable.
        waitUntil(() -> ((ImageView) screen.findViewById(R.id.publicationCover)).getDrawable() != null, 10000);

        // This button closes the detail screen. The subscription screen it leads to is read from
        // home's queue of started screens.
        screen.findViewById(R.id.button3).performClick();
        assertTrue(screen.isFinishing());
        SubscriptionActivity offer = startNext(home, SubscriptionActivity.class);
        assertTrue(shown(offer).containsAll(List.of("Abonnement d'un an\n(12 numéros)", "29,99€")));
        offer.findViewById(R.id.price_button).performClick(); // no Play Store: nothing is bought
        assertTrue(offer.isFinishing()); // the sample button: DownloadTest.samplesDownloadAndOpenAsSamples
    }

    @Test
    public void aPurchaseIsRefusedWhileUnpaidAndABoughtIssueOpens() throws Exception {
        HomeActivityMultiBottomBar home = launchHome();
        PublicationDescription screen = Robolectric.buildActivity(PublicationDescription.class, tapCard(home, NOVEMBER)).setup().get();
        // The buy button brings the alert checked below, and the issue's card still leads to the
        // detail screen and not to the reader.
        screen.findViewById(R.id.button1).performClick();
        waitUntil(() -> alert().contains("Une erreur est survenue, veuillez réessayer ultérieurement"), 10000);
        assertEquals("PublicationDescription", screen(tapCard(home, NOVEMBER)));

        // Restoring reports success although nothing is owned.
        drawer(home, R.id.restore_item);
        waitUntil(() -> alert().contains("Vos achats ont été restaurés"), 10000);
        // A purchase the store never confirmed: the app asks the billing client again, which owns nothing
        Purchase forged = new Purchase("{\"orderId\":\"GPA.1\",\"packageName\":\"com.quabedor.flippad\",\"productId\":\"kiosk.mag.2026.11\","
                + "\"purchaseTime\":1790000000000,\"purchaseState\":0,\"purchaseToken\":\"t1\",\"acknowledged\":true}", "");
        // onPurchasesUpdated is called directly with an OK result. Because the issue is then
        // absent from purchasedIssues, a reported purchase alone does not make it owned.
        home.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(), List.of(forged));
        assertFalse(home.purchasedIssues.contains("kiosk.mag.2026.11"));
        assertEquals("PublicationDescription", screen(tapCard(home, NOVEMBER)));

        home.purchasedIssues.add("kiosk.mag.2026.11"); // paid by test code alone, announced as the app announces purchases
        // The broadcast carries the whole purchasedIssues list under "purchases". After it, the
        // card opens PDFReaderActivity with its "full" extra set to true.
        home.sendBroadcast(new Intent("purchasesUpdate").putStringArrayListExtra("purchases", home.purchasedIssues));
        Intent reader = tapCard(home, NOVEMBER);
        assertEquals("PDFReaderActivity true", screen(reader) + " " + reader.getBooleanExtra("full", false));
    }

    @Test
    public void theFeaturedCardReadsMoreAndOffersTheReadingModes() throws Exception {
        HomeActivityMultiBottomBar home = launchHome(); // featured: kiosk.cite.hebdo.50, which has a data feed
        // The read-more button ("Description") shows when the description is cut; Robolectric's text layout never cuts it, so it is tapped as it stands
        home.findViewById(R.id.button4).performClick();
        // both screens recreated as on a rotation keep the issue
        ReadMoreActivity more = Robolectric.buildActivity(ReadMoreActivity.class, started(ReadMoreActivity.class, 30000)).setup().recreate().get();
        assertTrue(shown(more).toString(), shown(more).containsAll(List.of("Cité Hebdo Semaine 50", "L'hebdo de la ville, à lire en PDF ou en mode lecture.")));

        // The detail button on the featured card opens the reading-mode dialog, which is rebuilt
        // from its intent in the same way.
        home.findViewById(R.id.detail_button).performClick();
        ReadingModeDialogActivity modes = Robolectric.buildActivity(ReadingModeDialogActivity.class, started(ReadingModeDialogActivity.class, 30000)).setup().recreate().get();
        // The classic mode closes the dialog and starts the PDF reader with the featured issue's
        // file name in its "filename" extra.
        modes.findViewById(R.id.classic_mode).performClick();
        assertTrue(modes.isFinishing());
        Intent reader = nextScreen(home);
        assertEquals("PDFReaderActivity cite-hebdo.pdf", screen(reader) + " " + reader.getStringExtra("filename"));
    }
}
