/*
 * A fragment that shows the player's brain count, a virtual currency, and sells brain packs
 * through in-app billing. The count lives in the static currentBrain, so every gauge instance
 * shares it. onCreate loads it from settings, and each change saves it back and refreshes the text
 * view. onCreate also starts the billing chain: helper setup, then SKU details (stored in the
 * static price and title maps), then owned purchases, each of which is consumed. Brains are
 * credited only after a consume succeeds. Amazon callbacks fill the same maps and credit brains
 * through the same reflectPurchasedItem path.
 */
package com.renravex.ZombieBooth2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amazon.inapp.purchasing.Item;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.renravex.ZombieBooth2.iap3.util.IabHelper;
import com.renravex.ZombieBooth2.iap3.util.IabResult;
import com.renravex.ZombieBooth2.iap3.util.Inventory;
import com.renravex.ZombieBooth2.iap3.util.Purchase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BrainGaugeFragment extends Fragment
	implements AmazonIAPObserverListener
{
	private static final String TAG = "BrainGaugeFragment";
	/**
	 * Argument key whose int value is passed straight to RelativeLayout.addRule, so it must be a
	 * RelativeLayout verb such as ALIGN_PARENT_RIGHT; a missing key reads as 0.
	 */
	public static final String KEY_DISP_POS = "dispPos";
	/**
	 * Argument key; only when true does the gauge get a touch handler that opens the purchase
	 * screen, and a missing key reads as false.
	 */
	public static final String KEY_CLICKABLE = "clickable";
	
	/**
	 * These SKU ids must match the keys of purchaseItemBrainTable, or reflectPurchasedItem logs an
	 * error and grants nothing.
	 */
	public static final String ITEM_ID_BRAIN_500 = "brain500";
	public static final String ITEM_ID_BRAIN_1200 = "brain1200";
	public static final String ITEM_ID_BRAIN_3000 = "brain3000";
	
	/**
	 * Settings file and key under which the brain count is stored by Tools.getSettingInt and
	 * saveSettingInt.
	 */
	public static final String IAB_PLIST = "renravex.ZombieBooth2.iab.plist";
	public static final String KEY_IAB_CURRENT_BRAIN = "key.iab.current.brain";
	/**
	 * Count used when no stored value exists yet.
	 */
	public static final int INIT_BRAIN = 30;
	
	private AmazonIAPObserver.PurchaseDataStorage purchaseDataStorage; 
	public static String IMEIHash;
	public static String IMEIString;
	/**
	 * Passed as the developer payload to launchPurchaseFlow.
	 */
	private String mPayloadContents = "mp_iap";	// Developer Payload used for purchase
	
	//View member
	private Activity mParentActivity = null;
    private RelativeLayout mRootView = null;
    private RelativeLayout mBaseImage = null;
    private ImageView mPlusIcon = null;
    private TextView mBrainCountText = null;
    private EasyTracker mEasyTracker = null;
    
	@Override
    public void onAttach(Activity activity) {
    	Log.d(TAG, "onAttach()");
        super.onAttach(activity);
        try {
        	mParentActivity = activity;
            // The tracker is used by the touch handler to send the button-press event.
            mEasyTracker = EasyTracker.getInstance(activity);
        } catch (ClassCastException e) {
        }
    }
    
    @Override
    public void onDetach() {
        mParentActivity = null;
        super.onDetach();
        Log.d(TAG, "onDetach()");
    }
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
    	// view_braingauge
    	// view base
    	// plu_icon 
    	// braincount text
    	View v = inflater.inflate(R.layout.view_braingauge, container, false);
		// The layout's root must be a RelativeLayout for this cast to hold.
		mRootView = (RelativeLayout)v;
		
		// The fragment must be created with an arguments Bundle; getArguments() would otherwise be
		// null here.
		int pos = getArguments().getInt(KEY_DISP_POS);
		
		// inflate was given the container, so these params come from it; the cast needs the
		// container to be a RelativeLayout.
		RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) mRootView.getLayoutParams();
		rlp.addRule(pos);
		// Vertical centring is applied whatever side pos selects.
		rlp.addRule(RelativeLayout.CENTER_VERTICAL);
		
		// Example: with baseRatio 1.5 the margin is (int)6.0 = 6 pixels.
		if (pos == RelativeLayout.ALIGN_PARENT_RIGHT){
			// Move the fragment to a bit left.
			rlp.rightMargin  = (int)(4f * UICommon.baseRatio);
		}
		
		mBaseImage = (RelativeLayout)mRootView.findViewById(R.id.braingauge_base_image);
		mPlusIcon = (ImageView)mRootView.findViewById(R.id.braingauge_plus_icon);
		mBrainCountText = (TextView)mRootView.findViewById(R.id.braingauge_countText);
		
		// onCreate runs before onCreateView, so this shows the count already loaded from settings.
		mBrainCountText.setText(currentBrain.toString());
		
		// touch handling - only when clickable frag specified
		boolean clikable = getArguments().getBoolean(KEY_CLICKABLE);
		
		// Without this branch no listener is set and the gauge is display-only.
		if ( clikable ){
			mRootView.setClickable(true);
			setButtonFunction();
		}
		
    	return v;
	}
    
    //
    // BEGIN Brain logic
    //    
    public static boolean GPIAP_PurchaseEffective = false;	// GooglePlay Billing is available or not.
    public static final String gpPublicLicenseKey = "YOUR_GOOGLE_PLAY_LICENSE_KEY";
    
    //GooglePlay Billing
    public static IabHelper iabHelper = null;
    /**
     * The order here defines the indices used by the getters at the end of the class.
     */
    public static final String[] purchaseItemIdList = new String[]{ ITEM_ID_BRAIN_500, ITEM_ID_BRAIN_1200, ITEM_ID_BRAIN_3000};
    /**
     * Brains granted per SKU. The map is an anonymous subclass filled by an instance initializer,
     * which is why it declares serialVersionUID.
     */
    public static final HashMap<String, Integer> purchaseItemBrainTable = new HashMap<String, Integer>(){
        private static final long serialVersionUID = 1L;

        {
            put( ITEM_ID_BRAIN_500, 500);
            put( ITEM_ID_BRAIN_1200, 1200 );
            put( ITEM_ID_BRAIN_3000, 3000 );}
    };
    /**
     * Filled by the detail callbacks and keyed by SKU; both maps stay null until the first
     * onCreate. The getters return null for a SKU whose details have not arrived.
     */
    public static HashMap<String, String> purchaseItemPriceMap = null;
    public static HashMap<String, String> purchaseItemTitleMap = null;
    
    /**
     * Shared by all instances. Each += or -= boxes a new Integer, and the updates lock on the
     * fragment instance.
     */
    static public Integer currentBrain = 0;
    /**
     * Set by mGotInventoryListener whether its query succeeded or failed.
     */
    public static boolean doneInitQueryPurchasedItems = false;		// set once the purchased items query has returned.
    
    @Override
    public void onCreate(Bundle savedInstanceState){
    	super.onCreate(savedInstanceState);
    	// Load brain count
    	currentBrain = Tools.getSettingInt(IAB_PLIST, KEY_IAB_CURRENT_BRAIN, getActivity() , INIT_BRAIN);
    	
    	// The maps are created once and kept across fragment instances, so prices from an earlier
    	// query remain.
    	if (purchaseItemPriceMap == null) { purchaseItemPriceMap = new HashMap<String, String>(); }
    	if (purchaseItemTitleMap == null) { purchaseItemTitleMap = new HashMap<String, String>(); }
    	
    	initIabHelper();
    }
    
    @Override
    public void onResume(){
    	super.onResume();
    	
    	// Show up to date brain count
    	mBrainCountText.setText(currentBrain.toString());
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult");

        // Pass on the activity result to the helper for handling
        if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
        	Log.d(TAG, "onActivityResult - not handle by iabHelper");
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Returns early only when a helper exists and its setup succeeded. Otherwise it builds a new
     * helper, so a failed setup is retried on the next onCreate.
     */
    private void initIabHelper(){
    	Log.i(TAG, "initIabHelper enter");
    	
    	//Process for not ready state.
    	if ( iabHelper != null && GPIAP_PurchaseEffective ){
    		Log.i(TAG, "initIabHelper already init done");
	    	return;
    	}
    	
    	// Create the helper, passing it our context and the public key to verify signatures with
        iabHelper = new IabHelper(getActivity() , gpPublicLicenseKey);
         
        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                // On failure the flag stays false and no item query is made.
                if (!result.isSuccess()) {
                    Log.e(TAG, "fail to set up iapHepler");
                    
                    GPIAP_PurchaseEffective = false;
                    return;
                }else{
                	
                	GPIAP_PurchaseEffective = true;
                	
                	// Only a successful setup starts the chain of detail query, then
                	// owned-purchase query, then consumes.
                	queryItemsAvailable();

                }
            }
        });
    }
    
    /**
     * Copies the SKU ids into the list that queryInventoryAsync needs. The true argument asks for
     * details on those SKUs, and a thrown exception marks billing unusable.
     */
    private void queryItemsAvailable(){
    	List<String> additionalSkuList = new ArrayList<String>();
    	for (int i=0; i<purchaseItemIdList.length; ++i){
    		additionalSkuList.add(purchaseItemIdList[i]);
    	}
    	
    	try{
	        iabHelper.queryInventoryAsync(true, additionalSkuList, mQueryFinishedListener);
    	}catch (Exception e){
    		e.printStackTrace();
    		GPIAP_PurchaseEffective = false;
    	}
    }
    
    // Listener that's called when we finish querying the details of the items
    IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
        // Copies each SKU's price and title in list order. An exception while reading any SKU
        // stops the loop, so later SKUs are skipped, the flag is cleared and the owned-purchase
        // query never runs.
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
            // Is it a failure?
            if (result.isFailure()) {
                Log.e("IAP 3", "query inventory async Failed with error : " + result);
                
                GPIAP_PurchaseEffective = false;
                return;
            }

        	Log.i("IAP 3", "query inventory async Scceeded : " + result);
	        	
        	for(int i=0; i<purchaseItemIdList.length; ++i){
            	String itemID = purchaseItemIdList[i];
		    	try{
		    		String price = inv.getSkuDetails(itemID).getPrice();
		    		String title = inv.getSkuDetails(itemID).getTitle();
		    		
		    		purchaseItemPriceMap.put(itemID, price);
		    		purchaseItemTitleMap.put(itemID, title);
		    		
                    Log.i("IAP 3", itemID + ": title = "+title+ " price = " + price);
		    	}catch (Exception e){
		    		e.printStackTrace();
		    		GPIAP_PurchaseEffective = false;
		    		return;
		    	}
	    	}
            
            // Query full inventry
            queryPurchasedItems();
        }
    };
    
    private void queryPurchasedItems(){
    	Log.d("IAP 3", "queryPurchasedItems()");
    	try{
    		// This overload queries owned items without asking for SKU details; exceptions are
    		// printed only.
    		iabHelper.queryInventoryAsync(mGotInventoryListener);
    	}catch (Exception e){
    		e.printStackTrace();
    	}
    }
    
    
    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
        	
        	// Set before the result check, so anything waiting on it proceeds whether or not the
        	// query succeeded.
        	doneInitQueryPurchasedItems = true;

            // Is it a failure?
            if (result.isFailure()) {
                Log.e("IAP 3", "get inventory listener got inventory failed : " + result);
            } else {
                Log.i("IAP 3", "get inventory listener got inventory succeeded : " + result);

                // Do we have NOT consumed the purchased items? if so, consume it.
                for(int i=0; i<purchaseItemIdList.length; ++i){
                	if (inv.hasPurchase(purchaseItemIdList[i]) ){
                		Log.i("IAP 3", "get inventory listener inventory has " + purchaseItemIdList[i]);
                		
                		consumePurchasedItem( inv.getPurchase(purchaseItemIdList[i]));
                	}
                }
            }
        }
    };
    
    private void consumePurchasedItem(Purchase purchase){
    	try{
    		Log.d("IAP 3", "consumePurchasedItem");
    		// Consumption is asynchronous; its outcome arrives in mConsumeFinishedListener, and a
    		// thrown exception is only printed.
    		iabHelper.consumeAsync(purchase, mConsumeFinishedListener);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    // Callback for when a consumption is finished
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // Brains are credited only after a successful consume, and only for a SKU found in
        // purchaseItemIdList. A failed consume is just logged.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            if (result.isSuccess()) {
            	Log.d("IAP 3", "on consume finished succeeded : " + result);
                // successfully consumed, so add the brains of the item
            	for(int i=0; i<purchaseItemIdList.length; ++i){
            		String refid = purchaseItemIdList[i];
	            	if(purchase.getSku().equals(refid)){
	            		reflectPurchasedItem(purchase.getSku());
	            		return;
	            	}
            	}
            }
            else {
            	Log.e("IAP 3", "on consume finished with Failure : " + result);
            }
        }
    };
    
    /**
     * Example: "brain1200" looks up 1200, which is added with the default message. An unknown SKU
     * logs an error and adds nothing.
     */
    private void reflectPurchasedItem(String iapId){
    	Integer addBrain = purchaseItemBrainTable.get(iapId);
    	
    	if (addBrain == null) {
    		Log.e("IAP 3", "fail to get brain info from purchaseItemBrainTable");
    		return;
    	}else{
    		// A null message id makes addBrain use its default "got brains" string.
    		addBrain(addBrain, null);
    	}
    	
    	return;
    }
    
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // A failure only shows a toast on the UI thread. A success consumes the item instead of
        // crediting it here, so crediting happens once, in the consume listener.
        public void onIabPurchaseFinished(IabResult result, Purchase info) {
            if (result.isFailure()) {
                Log.e("IAP 3", "purchase finished listener failed");
            	getActivity().runOnUiThread( new Runnable(){
            		public void run(){
                    	Toast.makeText(getActivity(), getString(R.string.purchase_brain_fail_to_get_result_of_purchase_brain),
    			                Toast.LENGTH_SHORT).show();
            		}
            	});
            	
                return;
            }      

            Log.d("IAP 3", "purchase finished listener succeed");
            
            // Consume the item
            consumePurchasedItem(info);
        }
    };

    //
    // End normal billing definitions
    //
    
    private void setButtonFunction(){
    	// DOWN dims the base and plus icon. UP restores them, sends an analytics event and opens
    	// PurchaseBrainActivity. CANCEL restores them without opening anything.
    	mRootView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						Tools.setViewAlpha(mBaseImage, UICommon.btnAlphaOnActionDown);
						Tools.setViewAlpha(mPlusIcon, UICommon.btnAlphaOnActionDown);
						break;
					case MotionEvent.ACTION_UP:
						{
							Tools.setViewAlpha(mBaseImage, UICommon.btnAlphaOnActionUp);
							Tools.setViewAlpha(mPlusIcon, UICommon.btnAlphaOnActionUp);
							mEasyTracker.send(MapBuilder.createEvent("&cd", "button_press",
									"brain_gauge_button", null).build());
							// Open the brain purchase screen
							Intent intent = new Intent(mParentActivity, PurchaseBrainActivity.class);
							startActivity(intent);
							break;
						}
					case MotionEvent.ACTION_CANCEL:
						Tools.setViewAlpha(mBaseImage, UICommon.btnAlphaOnActionUp);
						Tools.setViewAlpha(mPlusIcon, UICommon.btnAlphaOnActionUp);
						break;
					default:
						break;
				}
				// Returning false lets the view's own touch handling run; because the root was
				// made clickable, it takes the DOWN, so the UP still reaches this listener.
				return false;
			}
		});
    }
    
    public void showView(boolean show){
    	if (show)
        	// TODO implement - block touch event to get through fragment when invisible
    		mRootView.setVisibility(View.VISIBLE);
    	else
    		mRootView.setVisibility(View.INVISIBLE);
    }
	
	//
	// AmazonIAP - listener events
	//
	
	@Override
	public void onGetUserIdResponseSuccessful(String userId,
			boolean userChanged) {
	}
	@Override
	public void onGetUserIdResponseFailed(String requestId) {
	}
	
	//
	// Item dialog response
	//
	@Override
	public void onItemDataResponseSuccessfulWithUnavailableSkus(
			Set<String> unavailableSkus) {
	}
	/**
	 * Logs every entry, then copies the price and title for each known SKU. An exception on any
	 * SKU stops the loop and leaves the flag unchanged, so only a full set marks purchasing
	 * usable.
	 */
	@Override
	public void onItemDataResponseSuccessful(Map<String, Item> itemData) {
		for (Map.Entry<String, Item> entry : itemData.entrySet()) {
            String sku = entry.getKey();
            Item item = entry.getValue();
            
            // get availaible item data
            Log.i(TAG, "onItemDataResponseSuccessful: sku (" + sku + ") item (" + item + ")");

        }
		
		// Update item price & tittle
		for(int i=0; i<purchaseItemIdList.length; ++i){
        	String itemID = purchaseItemIdList[i];
	    	try{
	    		String price = itemData.get(itemID).getPrice();
	    		String title = itemData.get(itemID).getTitle();
	    		
	    		purchaseItemPriceMap.put(itemID, price);
	    		purchaseItemTitleMap.put(itemID, title);
	    		
	            Log.i("IAP 3", itemID + ": title = "+title+ " price = " + price);
	    	}catch (Exception e){
	    		e.printStackTrace();
	    		return;
	    	}
    	}
		
    	GPIAP_PurchaseEffective = true;
	}
	@Override
	public void onItemDataResponseFailed(String requestId) {
		Log.i(TAG, "onItemDataResponseFailed: for requestId (" + requestId + ")");
	}
	
	//
	// Purchase response
	//
	@Override
	public void onPurchaseResponseSuccess(String userId, String sku,
			String purchaseToken) {
        Log.i(TAG, "onPurchaseResponseSuccess: for sku (" + sku + ")");
        
        // Final copy so the anonymous Runnable below can capture the SKU.
        final String purchaseSKU = sku;
        // Records one consumption of this SKU in the stored purchase data before the brains are
        // credited.
        AmazonIAPObserver.SKUData skuData = this.purchaseDataStorage.getSKUData(purchaseSKU);
        skuData.consume(1);
        this.purchaseDataStorage.saveSKUData(skuData);
        
        // Update total brains
        for(int i=0; i<purchaseItemIdList.length; ++i){
    		String refid = purchaseItemIdList[i];
        	if(sku.equals(refid)){
        		// Crediting is posted to the UI thread because it updates the count view and shows
        		// a toast; the loop stops at the first matching SKU.
        		getActivity().runOnUiThread( new Runnable(){
            		public void run(){
            			// reflect IAP
            			reflectPurchasedItem(purchaseSKU);
            		}
            	});
        		break;
        	}
    	}
	}
	@Override
	public void onPurchaseResponseAlreadyEntitled(String userId, String sku) {
	}
	@Override
	public void onPurchaseResponseInvalidSKU(String requestId, String sku) {
	}
	@Override
	public void onPurchaseResponseFailed(String requestId, String sku) {
	}
	
	//
	// Purchase Updates response
	//
	@Override
	public void onPurchaseUpdatesResponseSuccessRevokedSku(String userId,
			String revokedSku) {
	}
	@Override
	public void onPurchaseUpdatesResponseSuccess(String userId, String sku,
			String purchaseToken) {
	}
	@Override
	public void onPurchaseUpdatesResponseFailed(String requestId) {
	}
	
	//
	//EXTERNAL INTERFACE
	//
    public int getPurchaseItemCount(){
    	// Callers walk the items by index from 0 to this count, in purchaseItemIdList order.
    	return purchaseItemIdList.length;
    }
    
    public String getPurchaceItemPriceAt(int index){
    	// An index at or past the end returns null; a valid index still returns null until that
    	// SKU's price has been stored.
    	if (index >= purchaseItemIdList.length) return null;
    	String itemId = purchaseItemIdList[index];
    	
    	return purchaseItemPriceMap.get(itemId);
    }
    
    public String getPurchaceItemTitleAt(int index){
    	// Same index handling as the price getter, reading the title map instead.
    	if (index >= purchaseItemIdList.length) return null;
    	String itemId = purchaseItemIdList[index];
    	
    	return purchaseItemTitleMap.get(itemId);
    }
    
    public String getItemIdAt(int index){
    	// Returns the SKU id at the given index, or null at or past the end of the list.
    	if (index >= purchaseItemIdList.length) return null;
    	
    	return purchaseItemIdList[index];
    }

    public void dispose(){
    	Log.w("Brain Gauge", "disposing");
		if (iabHelper != null) {
			Log.w("Brain Gauge", "disposing helpter");
	    	try{
				// An exception from dispose is printed and otherwise ignored.
				iabHelper.dispose();
	    	}catch (Exception e){
	    		e.printStackTrace();
	    	}
	    	// iabHelper is kept (not set to null) so that initIabHelper does not create it again.
		}
    }

    public void purchaseItem(final String itemID){
    	Log.d("IAP 3", "puchase request:" + itemID);
    	try{
	    	// Request code 4 identifies this flow's result when it is passed to
	    	// handleActivityResult. The outcome goes to mPurchaseFinishedListener, and a thrown
	    	// exception shows a failure toast instead.
	    	iabHelper.launchPurchaseFlow( getActivity(),
	    								  itemID,
	                					  4,
	                					  mPurchaseFinishedListener,
	                					  mPayloadContents);
    	}catch (Exception e){
    		e.printStackTrace();
    		getActivity().runOnUiThread( new Runnable(){
	    		public void run(){
	    	    	Toast.makeText(
	    	    			getActivity(), 
	    	    			getString(R.string.purchase_brain_fail_to_purchase_brain), 
	    	    			Toast.LENGTH_SHORT).show();
	    		}
    		});
    	}
    }

    public boolean hasBrain(int brain){
    	// Example: with currentBrain 30, hasBrain(30) is true and hasBrain(31) is false.
    	return brain<=currentBrain;
    }
    
    public void useBrain(int brain){
    	// Does nothing when there are too few brains. Example: 30 with useBrain(10) leaves 20,
    	// which is saved and shown.
    	if (currentBrain >= brain){
	    	synchronized(this){
	    		currentBrain -= brain;
	    		
	    		Tools.saveSettingInt
	    			(IAB_PLIST, KEY_IAB_CURRENT_BRAIN, currentBrain, getActivity());

	        	mBrainCountText.setText(currentBrain.toString());
	    	}
    	}
    }

    /**
     * Adds to the shared count and saves it through mParentActivity; the in-memory count is
     * increased either way. The view update and toast happen only if the save succeeded. The
     * message string is formatted with the added amount, for example 500.
     */
    public void addBrain(final int addBrain, Integer messageStringID){
    	Boolean bSaveResult = false;
    	
    	synchronized(this){
    		currentBrain += addBrain;
    		
    		bSaveResult = 
    				Tools.saveSettingInt
    					(IAB_PLIST, KEY_IAB_CURRENT_BRAIN, currentBrain, mParentActivity);

    		if(bSaveResult){
    			mBrainCountText.setText(currentBrain.toString());
    		}
    	}
    	
    	if (bSaveResult){
    		int stringID;
    		
    		if(messageStringID == null){
    			stringID = R.string.purchase_brain_get_brain_msg;
    		}else{
    			stringID = messageStringID;
    		}
	    	// just tell how many brains user gained
	        Toast.makeText(getActivity(), 
	        	       getString(stringID, addBrain),
	        	       Toast.LENGTH_SHORT).show();
    	}
    }

    /**
     * Behaves like the overload above but saves through the activity passed in rather than
     * mParentActivity. The toast still uses getActivity().
     */
    public void addBrain(final int addBrain, 
    					Integer messageStringID,
    					Activity activity){
    	Boolean bSaveResult = false;
    	
    	synchronized(this){
    		currentBrain += addBrain;
    		
    		bSaveResult = 
    				Tools.saveSettingInt
    					(IAB_PLIST,
    					 KEY_IAB_CURRENT_BRAIN,
    					 currentBrain,
    					 activity);

    		if(bSaveResult){
    			// Update GUI
    			mBrainCountText.setText(currentBrain.toString());
    		}
    	}
    	
    	if (bSaveResult){
    		int stringID;
    		
    		if(messageStringID == null){
    			stringID = R.string.purchase_brain_get_brain_msg;
    		}else{
    			stringID = messageStringID;
    		}
    		
	    	// Show Message
    		Toast.makeText(getActivity(), 
    			       getString(stringID, addBrain),
    			       Toast.LENGTH_SHORT).show();
    	}
    }
	
}
