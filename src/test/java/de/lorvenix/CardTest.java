/*
 * Tests the sportausweis registration form DSARegisterActivity. openCard starts the app and
 * selects "Ausweis", which, with no stored card, starts the form for component ref dsa1. register
 * fills in the card id, birthday and postal code and presses the button. The tests follow a
 * registration the stub server accepts, one it refuses, a bad date and an unreachable server. They
 * then check how the form is filled from a stored card, the date picker and the scanner.
 */
package de.lorvenix;

import static de.lorvenix.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;

import de.lorvenix.gba.GbaApplication;
import de.lorvenix.gba.component.loaders.ComponentActivator.ComponentActivatorResponse;
import de.lorvenix.gba.component.sportausweis.DSARegisterActivity;
import de.lorvenix.gba.event.LoadComponentEvent;
import de.lorvenix.gba.event.SelectComponentEvent;
import de.lorvenix.gba.navigation.MainActivity3;
import de.lorvenix.portal.dto.component.dsa.DSAWS_IDCardInstance;

import io.paperdb.Paper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CardTest {

    /**
     * Set by openCard or built directly in a test; field() and register() read the form from here,
     * so one of those must run first.
     */
    DSARegisterActivity form;

    /** The card screen of the app; without a stored card it opens the registration. */
    MainActivity3 openCard() throws Exception {
        MainActivity3 main = AppDriver.start();
        GbaApplication.getInstance().getEventBus().post(new SelectComponentEvent("Ausweis"));
        // The card screen first starts the registration activity, passing the component ref as an
        // extra.
        Intent register = waitFor(() -> shadowOf(main).getNextStartedActivity());
        assertEquals("dsa1", register.getStringExtra("componentRef"));
        form = Robolectric.buildActivity(DSARegisterActivity.class, register).setup().get();
        return main;
    }

    TextView field(int id) {
        return form.findViewById(id);
    }

    void register(String cardId, String birthday, String zip) throws Exception {
        field(R.id.dsaTxtCardId).setText(cardId);
        // The birthday is given as yyyy-MM-dd and typed in the default locale's date format, which
        // the form parses back into a date.
        field(R.id.dsaTxtBirthday).setText(DateFormat.getDateInstance().format(new SimpleDateFormat("yyyy-MM-dd").parse(birthday)));
        field(R.id.dsaTxtZip).setText(zip);
        form.findViewById(R.id.dsaRegisterButton).performClick();
    }

    @Test
    public void aRegisteredCardIsKeptAndShown() throws Exception {
        MainActivity3 main = openCard();
        AppDriver.Recorder recorder = new AppDriver.Recorder();

        register("4711", "2001-02-03", "12345");
        // waitFor treats false as "not yet", so this runs until the form finishes after a
        // successful registration.
        waitFor(form::isFinishing);

        assertEquals(form.getString(R.string.dsa_msg_registration_success), ShadowToast.getTextOfLatestToast());
        assertTrue(recorder.last(ComponentActivatorResponse.class).quiet);
        // The accepted card is kept in the "dsaCard" book under its component ref, and the server
        // saw one registration for dsa1.
        DSAWS_IDCardInstance card = Paper.book("dsaCard").read("dsa1");
        assertEquals("12345", card.getOwnerInfo().postal_code);
        assertEquals("dsa1", AppDriver.server.registrations.get(0).get("ref"));
        // Back on the main screen, the card screen's content view is a TextView showing the card
        // id.
        waitFor(() -> ((TextView) main.getFragmentManager().findFragmentById(R.id.content_frame).getView()).getText().toString().contains("4711"));
    }

    @Test
    public void refusedBadAndFailedRegistrations() throws Exception {
        openCard();
        // The stub server refuses postal code 99999, and the form shows the refusal text in its
        // error view.
        register("4711", "2001-02-03", "99999");
        waitFor(() -> field(R.id.dsaError).getVisibility() == View.VISIBLE);
        assertEquals("Geburtsdatum oder Postleitzahl passen nicht zum Ausweis.", field(R.id.dsaError).getText().toString());

        AppDriver.Recorder recorder = new AppDriver.Recorder();
        field(R.id.dsaTxtBirthday).setText("31.02.2001x");
        form.findViewById(R.id.dsaRegisterButton).performClick();
        assertEquals("ungültiges Datum!", field(R.id.dsaTxtBirthday).getError());
        // An unparseable date marks the birthday field and posts no LoadComponentEvent, so nothing
        // is sent.
        assertNull(recorder.last(LoadComponentEvent.class));

        // With the server stopped, the request fails; the form shows the problem dialog and stays
        // open.
        AppDriver.server.stop();
        register("4711", "2001-02-03", "12345");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(form.getString(R.string.dsa_msg_registration_problem), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(form.isFinishing());
    }

    @Test
    public void theFormIsFilledFromTheKeptCardTheDatePickerAndTheScanner() throws Exception {
        AppDriver.serve();
        // Gson accepts the single-quoted JSON; the card is stored under the same ref that the
        // intent passes.
        Paper.book("dsaCard").write("dsa1", new Gson().fromJson("{cardInfo: {id: '11'}, ownerInfo: {birthday: '1999-12-31', postal_code: '22'}}", DSAWS_IDCardInstance.class));
        var controller = Robolectric.buildActivity(DSARegisterActivity.class, new Intent().putExtra("componentRef", "dsa1")).setup();
        form = controller.get();
        assertEquals("11", field(R.id.dsaTxtCardId).getText().toString());
        assertEquals(DateFormat.getDateInstance().format(new SimpleDateFormat("yyyy-MM-dd").parse("1999-12-31")), field(R.id.dsaTxtBirthday).getText().toString());
        assertEquals("22", field(R.id.dsaTxtZip).getText().toString());

        form.findViewById(R.id.dsaBtnBirthday).performClick();
        // The picker opened before recreate() is shown again by the recreated form, which is then
        // the form under test.
        form = controller.recreate().get();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month 0 is January in DatePickerDialog, so the chosen date reaches the request as
        // "2000-01-15", which is argument 1 of the LoadComponentEvent.
        picker.updateDate(2000, 0, 15);
        picker.onClick(picker, DialogInterface.BUTTON_POSITIVE);
        AppDriver.Recorder recorder = new AppDriver.Recorder();
        form.findViewById(R.id.dsaRegisterButton).performClick();
        assertEquals("2000-01-15", recorder.last(LoadComponentEvent.class).args.get(1));

        // checkActivities(true) makes Robolectric check that each started intent resolves to an
        // activity.
        shadowOf(form.getApplication()).checkActivities(true);
        form.findViewById(R.id.dsaBtnScanQR).performClick();
        Intent scan = shadowOf(form).getNextStartedActivity();
        assertEquals("ITF", scan.getStringExtra("SCAN_FORMATS"));
        // A cancelled result and an OK result without SCAN_RESULT both leave the card id at "11";
        // only an OK result with a value replaces it.
        form.onActivityResult(49374, Activity.RESULT_CANCELED, new Intent().putExtra("SCAN_RESULT", "1"));
        form.onActivityResult(49374, Activity.RESULT_OK, new Intent());
        assertEquals("11", field(R.id.dsaTxtCardId).getText().toString());
        form.onActivityResult(49374, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "98765"));
        assertEquals("98765", field(R.id.dsaTxtCardId).getText().toString());
    }
}
