/*
 * Lets the user pick one entry from the application's model list and buy further models through
 * in-app billing. The list has a header row, so every list position is the model index plus one;
 * choosing a row stores that model on BaseApplication and brings MeterActivity forward before this
 * screen finishes. Billing setup runs asynchronously, and only when it succeeds does
 * restoreDatabase query the store inventory. mGotInventoryListener then adds or removes each known
 * SKU from a comma-separated "purchasedModel" string in the default shared preferences.
 * addPurchasedModel and removePurchasedModel rewrite that string, extract or delete the model's
 * zip content, and rebuild the list through listViewItemLoad, which uses listView, so listView
 * must be assigned before it runs.
 */
package com.obtevia.enigma;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obtevia.android.util.billing.IabHelper;
import com.obtevia.android.util.billing.IabResult;
import com.obtevia.android.util.billing.Inventory;
import com.obtevia.android.util.billing.Purchase;
import com.obtevia.enigma.entity.modelList;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own click and long-click listener for the model list.
 */
public class ListSelectActivity
        extends AppCompatActivity
        implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private static final String TAG_LOG = "ListSelectActivity";
    private ListView listView;
    /**
     * Index into models of the checked entry; the matching list row is selectedIndex+1 because of
     * the header view.
     */
    private Integer selectedIndex = 0;
    /**
     * models, purchases and modelNames are reloaded together by listViewItemLoad; models and
     * modelNames are parallel, so entry i of one describes entry i of the other.
     */
    private modelList[] models;
    private PurchaseList[] purchases;
    private ArrayList<String> modelNames;

    /**
     * Set to null in onDestroy; the billing callbacks check for null so they stop working once the
     * activity is gone.
     */
    IabHelper mHelper;
    ArrayAdapter<String> adapter;
    /**
     * SKU chosen in the purchase dialog; the purchase callback records a bought SKU only when it
     * equals this value.
     */
    private String purchasingModel = null;
    /**
     * Becomes true only when billing setup succeeds, and decides whether the purchase button gets
     * a click listener.
     */
    private boolean isStoreReady = false;
    /**
     * Request code passed to launchPurchaseFlow; the purchase result comes back through
     * onActivityResult, which hands it to mHelper.
     */
    static final int RC_REQUEST = 12345;

    public static int RESULT_SELECT_MODEL = 1;


    @Override
    public void onCreate(Bundle _savedInstanceState) {
        super.onCreate(_savedInstanceState);

        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

        setContentView(R.layout.select_list);

        mHelper = new IabHelper(this, base64EncodedPublicKey);

        Logger.d("ContentValues", "Starting Iabhelper setup.");
        // Setup completes asynchronously, so the inventory sync and the purchase button state are
        // settled in this callback, possibly after the list below is built.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

            @Override
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    Logger.d("ContentValues", "Problem setting up In-app Billing: " + result);
                } else {
                    isStoreReady = true;
                    restoreDatabase();
                }

                // Runs on failure too; the button then shows the setting error text and gets no
                // click listener.
                purchaseButtonDisp( isStoreReady );
            }
        });

        listView = (ListView) findViewById(R.id.purchaseListview);
        // Must follow the findViewById above, because listViewItemLoad checks a row on listView;
        // it also fills modelNames before the adapter wraps it.
        listViewItemLoad();
        adapter = new ArrayAdapter<String>(this, R.layout.row_checked, R.id.row_textview1, modelNames);
        // Added before setAdapter; the header takes list position 0 and shifts every model row
        // down by one.
        listView.addHeaderView(makeHeaderView());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setItemChecked(selectedIndex+1, true);
        registerForContextMenu(listView);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // Any IllegalArgumentException from disposal is swallowed; nulling mHelper makes
            // pending billing callbacks return early.
            if (mHelper != null) mHelper.dispose();
            mHelper = null;

        }
        catch( IllegalArgumentException e ){
            // nop
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        BaseApplication BApp = (BaseApplication) this.getApplication();
        ActionBar actionBar = getSupportActionBar();
        // Shows the up arrow, whose android.R.id.home press onOptionsItemSelected turns into
        // finish().
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle( getString( R.string.title_select_model ));
    }


    /**
     * Sets up the purchase button from the billing setup result: when true, a tap opens a dialog
     * of models not yet bought; otherwise the button only shows an error label.
     */
    public void purchaseButtonDisp(boolean p_buttonStat)
    {
        Button lv_button = (Button)findViewById(R.id.purchaseButton);
        if ( p_buttonStat ) {

            ((Button) findViewById(R.id.purchaseButton))
                    .setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            List<String> lv_unpurchase_items = new ArrayList<String>();
                            List<String> lv_com_unpurchase_items = new ArrayList<String>();
                            String[] lv_purchasedModel = getPurchasedModel();
                            // Keeps each purchase entry whose PurchaseId is absent from the stored
                            // list and builds parallel name and SKU lists. For example, with
                            // entries A (id a) and B (id b) and stored "a", the dialog shows only
                            // B, and tapping it gives which 0 and SKU b.
                            for (int index = 0; index < purchases.length; index++) {

                                Boolean aleady_purchase = false;
                                if (lv_purchasedModel != null) {
                                    for (String sku_item : lv_purchasedModel) {

                                        if (sku_item.equals(purchases[index].PurchaseId)) {

                                            aleady_purchase = true;
                                        }
                                    }
                                }

                                if ( !aleady_purchase ) {
                                    lv_unpurchase_items.add(purchases[index].Name);
                                    lv_com_unpurchase_items.add(purchases[index].PurchaseId);
                                }
                            }

                            // only items not yet purchased are offered
                            final CharSequence items[] = lv_unpurchase_items.toArray( new CharSequence[lv_unpurchase_items.size()] );
                            // items_id is index-aligned with items, so the dialog's which index
                            // selects the SKU directly.
                            final String items_id[] = lv_com_unpurchase_items.toArray( new String[lv_com_unpurchase_items.size()] );

                            new AlertDialog.Builder(ListSelectActivity.this)
                                    .setTitle(R.string.title_purchase_item)
                                    .setItems(items, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            purchasingModel = items_id[which];

                                            // The result arrives in mPurchaseFinishedListener via
                                            // onActivityResult; an empty string is passed as the
                                            // developer payload.
                                            mHelper.launchPurchaseFlow(ListSelectActivity.this, purchasingModel, RC_REQUEST,
                                                    mPurchaseFinishedListener, "");
                                        }
                                    })
                                    .show();
                        }
                    });

            lv_button.setText( getResources().getString( R.string.title_purchase_item ));
        }else{

            lv_button.setText( getResources().getString( R.string.error_inpurchase_setting ));
        }
    }


    /**
     * Maps a tapped row to a model, stores it on the application and returns to MeterActivity.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int _position, long id) {
        int position = _position;

        // position 0 is the header view
        if( position <= 0 ) return;
        // Turns the list position into a models index by removing the header row.
        position = position -1;

        Logger.d( "onItemClick", "position: " + String.valueOf( position ) );

        if ( 0 > position ) {
            position = 0;
        }

        BaseApplication baseApp = (BaseApplication) this.getApplication();

        ListView listView = (ListView) parent;
        if((position+1) > listView.getCount() ) {
            position = listView.getCount()-1;
        }

        listView.setItemChecked(position+1, true);
        baseApp.setModel( models[position].model );

        Intent intent = new Intent(this, MeterActivity.class);

        // With CLEAR_TOP, an existing MeterActivity in the task is brought forward and the
        // activities above it are removed; finish() then closes this screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityIfNeeded(intent, 0);

        finish();
    }


    /**
     * Delegates key events to the default handling.
     */
    @Override
    public boolean onKeyDown(int _keyCode, KeyEvent _event) {
        return super.onKeyDown(_keyCode, _event);
    }


    @Override
    public boolean onOptionsItemSelected( MenuItem item ){
        int menu_id = item.getItemId();

        switch( menu_id ) {

            case android.R.id.home:
                finish();
                break;

            default:
                break;
        }

        return super.onOptionsItemSelected( item );
    }


    /**
     * Builds the header view of the model list.
     */
    private View makeHeaderView(){

        LayoutInflater inflater = (LayoutInflater)getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        View listHeaderView = inflater.inflate( R.layout.list_header, null, false );

        TextView tv = (TextView) listHeaderView.findViewById(R.id.listview_header_text);
        tv.setText( getString( R.string.title_select_model ));

        return listHeaderView;
    }


    boolean verifyDeveloperPayload(Purchase p) {
        // the developer payload is not checked
        p.getDeveloperPayload();

        return true;
    }


    // Callback when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener  mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

            // mHelper is null once onDestroy has run, so results that arrive afterwards are
            // dropped.
            if (mHelper == null) return;

            if (result.isFailure()) {
                Logger.d("ContentValues", "Error purchasing: " + result);
                // A failed or cancelled purchase starts a fresh inventory query, so the stored
                // list matches what the store reports.
                restoreDatabase();
                return;
            }

            if (!verifyDeveloperPayload(purchase)) {

                Logger.d("ContentValues", "Error purchasing. Authenticity verification failed.");

                return;
            }

            Logger.d("ContentValues", "Purchase successful.");

            // Only the SKU requested from the dialog is recorded; addPurchasedModel extracts its
            // content and refreshes the list.
            if (purchase.getSku().equals( purchasingModel )) {

                addPurchasedModel( purchase.getSku() );

                return;
            }
        }
    };


    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {

        @Override
        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inventory) {

            Logger.d("ContentValues", "Qeury inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                Logger.d("ContentValues", "Failed to query inventory: " + result);
                return;
            }

            Logger.d("ContentValues", "query inventory was successful.");

            CharSequence modelName[] = new CharSequence[purchases.length];
            // Reconciles every known purchase entry with the inventory: owned SKUs are added,
            // which extracts their content, and the rest are removed, which deletes it, so the
            // stored list ends up matching the store.
            for( int index=0; index < purchases.length; index++ ) {

                String sku = purchases[index].PurchaseId;

                // sync the locally stored models with the owned purchases
                Purchase gasPurchase = inventory.getPurchase( sku );
                if (gasPurchase != null && verifyDeveloperPayload( gasPurchase ) ) {

                    addPurchasedModel( sku );

                }else{

                    removePurchasedModel( sku );
                }

                modelName[ index ] = purchases[index].PurchaseId;
            }


            SharedPreferences prefs = getPreferences( MODE_PRIVATE );
            SharedPreferences.Editor editor = prefs.edit();

            // Stored in this activity's own preferences, separate from the default preferences
            // that hold purchasedModel.
            editor.putBoolean("DB_INITIALIZED", true);
            editor.commit();
        }
    };


    /**
     * Starts an asynchronous inventory query whose reconciliation happens in
     * mGotInventoryListener. It needs a set-up mHelper, so it is called only after successful
     * setup or from a purchase result.
     */
    private void restoreDatabase() {

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        prefs.getBoolean("DB_INITIALIZED", false);

        mHelper.queryInventoryAsync(mGotInventoryListener);
    }


    /**
     * Adds a SKU to the stored list after extracting its zip content. Existing entries are copied
     * with trailing commas and the new one is appended, so stored "a,b" plus c gives "a,b,c".
     * Extraction runs even when the SKU is already listed; if it yields no files, a toast is shown
     * and nothing is saved.
     */
    private void addPurchasedModel(String model){
        if( model == null ){
            return;
        }

        String[] purchasedModel = getPurchasedModel();

        StringBuffer newModelsBuffer = new StringBuffer();
        Boolean aleady_purchase = false;
        if (purchasedModel != null) {

            for (String m : purchasedModel) {

                if (m.equals(model)) {

                    aleady_purchase = true;
                }

                newModelsBuffer.append(m + ",");
            }
        }


        //add processing zip
        List<String> expandTargets = ZipUtil.extract( getApplicationContext(), model );

        // fail when the target files were not expanded
        if( expandTargets == null || expandTargets.isEmpty() ){

            Toast.makeText(getApplicationContext(), "not model data", Toast.LENGTH_SHORT).show();
            return;
        }

        // An already listed SKU is not written again, which keeps the string free of duplicates;
        // only a real change reloads the list.
        if( !aleady_purchase ){

            newModelsBuffer.append(model);
            String new_models = newModelsBuffer.toString();
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("purchasedModel", new_models).commit();

            listViewItemLoad();
            // listViewItemLoad replaced modelNames with a new list, so the adapter, which still
            // holds the old one, is cleared and refilled.
            adapter.clear();
            adapter.addAll(modelNames);
            adapter.notifyDataSetChanged();
            // Re-checks the selected row because the reload may have changed selectedIndex.
            listView.setItemChecked(selectedIndex+1, true);
        }
    }


    /**
     * Removes a SKU from the stored list and deletes its extracted content, but only if the SKU
     * was listed. Each kept entry gets a trailing comma, so removing b from "a,b,c" stores "a,c,";
     * split drops the trailing empty field, so reading it back gives a and c. Removing the last
     * entry stores an empty string.
     */
    private void removePurchasedModel(String model) {
        if (model == null) {
            return;
        }

        String[] purchasedModel = getPurchasedModel();

        StringBuffer newModelsBuffer = new StringBuffer();
        Boolean aleady_purchase = false;
        if (purchasedModel != null) {

            for (String m : purchasedModel) {

                if (m.equals(model)) {

                    aleady_purchase = true;
                } else {

                    newModelsBuffer.append(m + ",");
                }
            }
        }

        if( aleady_purchase ){

            ZipUtil.deleteZipContainFile( getApplicationContext(), model );

            String new_models = newModelsBuffer.toString();
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("purchasedModel", new_models).commit();

            listViewItemLoad();
            adapter.clear();
            adapter.addAll(modelNames);
            adapter.notifyDataSetChanged();
            listView.setItemChecked(selectedIndex+1, true);
        }
    }


    /**
     * Returns the stored SKUs split on commas, or null when nothing is stored, so every caller
     * checks for null before iterating.
     */
    private String[] getPurchasedModel(){

        String modelsString = PreferenceManager.getDefaultSharedPreferences(this).getString("purchasedModel", "");
        String[] aryModel;
        if (modelsString == null || modelsString.length() == 0) {
            aryModel = null;
        } else {
            aryModel = modelsString.split(",");
        }

        return aryModel;
    }


    /**
     * Rebuilds models, purchases and modelNames from the application and finds the row of the
     * application's current model.
     */
    private void listViewItemLoad() {

        BaseApplication baseApp = (BaseApplication) this.getApplication();
        modelNames = new ArrayList<String>();
        models = baseApp.listModel();
        purchases = baseApp.listPurchase();
        String selectedModel = baseApp.getModel();
        if (selectedModel == null) {
            selectedModel = "";
        }

        Boolean alreadySelected = false;

        for(int index=0; index < models.length; index++){

            // Entries without a model value are labelled by name alone and compare as the empty
            // string, so a null current model matches the first such entry. For example, entries
            // (no model, "Default") and ("X") with no current model give selectedIndex 0, and row
            // 1 is checked.
            String m=""; // default model = empty string
            if( models[index].model != null ) {
                modelNames.add( models[index].type + " for " + models[index].maker + " " + models[index].name);
                m = models[index].model;
            }else{
                modelNames.add( models[index].name );
            }


            if (m.equals(selectedModel)) { // Product is already selected
                selectedIndex = index;
                alreadySelected = true;
            }

            // Runs on every pass, so the checked row follows selectedIndex as soon as a match is
            // found.
            listView.setItemChecked( selectedIndex+1 , true );
        }

        // If no entry matched, the first entry becomes the current model, and the activity hands
        // over to MeterActivity and closes, even when this is called from onCreate.
        if( ! alreadySelected){

            baseApp.setModel( models[0].model );

            Intent intent = new Intent(this, MeterActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityIfNeeded(intent, 0);

            finish();
        }
    }


    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Lets mHelper consume the result of the purchase flow; any other result goes to the
        // default handling.
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    /**
     * Returns false for every position, header included, so long presses are never consumed here.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        if( position == 0 ){
            return false;
        }

        return false;
    }
}
