package com.obtevia.enigma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;

import com.obtevia.android.util.billing.IabHelper;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The model list of the setting menu: selecting a model, buying one, and losing it. */
@RunWith(RobolectricTestRunner.class)
public class ListSelectTest {
	static final String TY05 = "Fuel injection map for Example Motors Scooter 125";

	@After
	public void tearDown() {
		IabHelper.ownedForTests.clear();
	}

	static BaseApplication app() {
		return (BaseApplication) RuntimeEnvironment.getApplication();
	}

	/** Opens the model list from the main screen's setting menu; the store answers first. */
	static ListSelectActivity open() {
		MeterActivity main = Robolectric.buildActivity(MeterActivity.class).setup().get();
		Intent intent = StartTest.select(main, StartTest.menuOf(main), R.id.action_select_model);
		ListSelectActivity list = Robolectric.buildActivity(ListSelectActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return list;
	}

	static String[] rows(ListSelectActivity activity) {
		ListView view = activity.findViewById(R.id.purchaseListview);
		String[] rows = new String[view.getAdapter().getCount() - 1];
		for (int i = 0; i < rows.length; i++) rows[i] = (String) view.getAdapter().getItem(i + 1);
		return rows;
	}

	/** Clicks the purchase button; returns the offered models. */
	static List<CharSequence> offered(ListSelectActivity activity) {
		Button button = activity.findViewById(R.id.purchaseButton);
		assertEquals(activity.getString(R.string.title_purchase_item), button.getText().toString());
		button.performClick();
		return Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
	}

	/** Chooses TY05 in the purchase list; the store's answer follows. */
	static void buy(ListSelectActivity activity) {
		assertEquals(Arrays.asList(TY05), offered(activity));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Buys TY05 as the owner of its SKU would; returns the list screen. */
	static ListSelectActivity buyTy05() {
		ListSelectActivity activity = open();
		IabHelper.ownedForTests.add("TY05");
		buy(activity);
		return activity;
	}

	@Test
	public void selectModel() {
		IabHelper.ownedForTests.add("TY05");
		ListSelectActivity activity = open();
		assertEquals(Arrays.asList("Standard (all models)", TY05), Arrays.asList(rows(activity)));
		ListView view = activity.findViewById(R.id.purchaseListview);
		assertEquals(1, view.getCheckedItemPosition()); // no model chosen yet: the first entry
		view.performItemClick(null, 2, 0);
		assertEquals("TY05", app().getModel());
		assertTrue(activity.isFinishing()); // back to the main screen
	}

	@Test
	public void purchaseRefused() {
		ListSelectActivity activity = open();
		assertEquals(Arrays.asList("Standard (all models)"), Arrays.asList(rows(activity)));
		buy(activity);
		assertEquals(1, rows(activity).length);
		assertEquals(1, app().listModel().length);
		assertFalse(new File(activity.getFilesDir(), "template").exists());
	}

	@Test
	public void purchaseOwned() {
		ListSelectActivity activity = buyTy05();
		assertEquals(Arrays.asList("Standard (all models)", TY05), Arrays.asList(rows(activity)));
		assertEquals(10, new File(activity.getFilesDir(), "template").list().length);
		assertEquals(0, offered(activity).size());
		// The next inventory query still holds it.
		activity = open();
		assertEquals(2, rows(activity).length);
	}

	@Test
	public void removedWhenNoLongerOwned() {
		buyTy05();
		app().setModel("TY05");
		IabHelper.ownedForTests.clear();
		ListSelectActivity activity = open();
		assertEquals(1, rows(activity).length);
		// The chosen model went with it: the first entry is taken and the list closes.
		assertNull(app().getModel());
		assertTrue(activity.isFinishing());
		assertEquals(1, app().listModel().length);
		assertFalse(new File(activity.getFilesDir(), "template").exists());
	}
}
