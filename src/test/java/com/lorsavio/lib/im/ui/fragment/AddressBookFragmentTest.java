/*
 * Covers two address-book paths against a stub server started fresh for each test. A colleague's
 * card shows the phone number, and its call button, after a confirmation dialog, starts a dial
 * intent for that number. A form's user field opens ContactsSelectActivity. The pick made there is
 * handed back to the form by the test through the form's shadow, and the form then stores the
 * user's id and shows the name.
 */
package com.lorsavio.lib.im.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.lorsavio.lib.common.activity.ContactsSelectActivity;
import com.lorsavio.lib.form.activity.FormActivity;
import com.lorsavio.lib.form.view.FormView;
import com.lorsavio.stubserver.StubServer;
import com.lorsavio.yum.AppMain;
import com.lorsavio.yum.R;
import com.lorsavio.yum.action.YumStoreAddActionTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J30: a colleague's card from the address book dials the number; the contacts picker gives the pick back to its form. */
@RunWith(RobolectricTestRunner.class)
public class AddressBookFragmentTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = AppMain.startServer();
        AppMain.pointAt(server);
    }

    @After
    public void tearDown() {
        server.stop();
        AppMain.endProcess();
    }

    @Test
    public void theCardsCallButtonDialsTheColleague() throws Exception {
        Activity main = AppMain.logIn("13800000002", "abc123");
        AppMain.tap(main.findViewById(R.id.radio_contacts));
        ImTestScreens.settle();
        Activity card = AppMain.open(ImTestScreens.tapText(main, "李督导"));
        assertTrue(ImTestScreens.texts(card).toString(), ImTestScreens.texts(card).contains("13800000003"));
        AppMain.tapShown(card.findViewById(R.id.call));
        // The call button asks for confirmation first; no dial intent exists until 确定 is tapped.
        ImTestScreens.tapInDialog("确定");
        Intent dial = AppMain.awaitNextScreen();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial Uri carries the same number the card shows, with the tel: scheme.
        assertEquals("tel:13800000003", dial.getDataString());
    }

    @Test
    public void thePickerGivesThePickedUserToTheForm() throws Exception {
        FormActivity form = YumStoreAddActionTest.openStoreForm();
        FormView view = form.findViewById(com.lorsavio.lib.component.R.id.form_view);
        // Tapping the ts_guid row is what starts the contacts picker.
        AppMain.tap(view.getRow("ts_guid").getView());
        Intent pick = AppMain.awaitNextScreen();
        assertEquals(ContactsSelectActivity.class.getName(), pick.getComponent().getClassName());
        Activity picker = AppMain.open(pick);
        ImTestScreens.settle();
        ImTestScreens.tapText(picker, "李督导");
        // A single tap both picks the colleague and finishes the picker.
        assertTrue(picker.isFinishing());
        // The picker's result code and intent are passed to the form as its activity result;
        // without this the form never sees the pick.
        shadowOf(form).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The form stores the user's id, emp-supervisor, while the screen shows the name.
        assertEquals("emp-supervisor", view.getRow("ts_guid").getValue());
        assertTrue(ImTestScreens.texts(form).contains("李督导"));
    }
}
