/*
 * Connects one host activity to in-app billing and keeps the locally stored product list and item
 * counts in step with the store. The constructor creates the billing helper and starts its setup.
 * When setup succeeds, itemInfoAsync asks the store for the details and ownership of every product
 * saved in the local DB, writes the results back, and reports through the listener's onStarted.
 * purchase starts a purchase flow on a worker thread, and the host must pass its activity result
 * to isPurchaseResult so the helper can finish that flow. A finished purchase of a consumable
 * product is consumed first and credited afterwards; any other type is credited at once. In both
 * cases updateItem raises the local count and sends the outcome to the listener as JSON.
 */
package net.dravivan.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.billing.IabException;
import com.google.android.billing.IabHelper;
import com.google.android.billing.IabResult;
import com.google.android.billing.Inventory;
import com.google.android.billing.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import net.dravivan.sdk.model.ItemActive;
import net.dravivan.sdk.model.ItemCategory;
import net.dravivan.sdk.model.ItemPurchase;

import org.json.JSONArray;
import org.json.JSONObject;

final class Purchase
{
    // The helper object
    private IabHelper mHelper;
    /**
     * Supplies the application context for the DB and ItemStore, and is the activity that launches
     * the purchase flow.
     */
    private Activity mActivity;
    /**
     * Holds the activity itself when it implements OnAppCPurchaseListener; otherwise it holds a
     * listener that does nothing.
     */
    private OnAppCPurchaseListener mOnAppCPurchaseListener;
    private ItemStore mItemStore;
    
    /**
     * Request code given to launchPurchaseFlow; the host's onActivityResult receives it and must
     * forward the call to isPurchaseResult.
     */
    public static final int REQUEST_CODE = 5475;
    
    Purchase(Activity activity)
    {
        mActivity = activity;
        mItemStore = new ItemStore();
        
        try
        {
            // The cast throws ClassCastException when the activity does not implement the
            // interface, and the catch below then installs a no-op listener.
            mOnAppCPurchaseListener = (OnAppCPurchaseListener)activity;
        }
        catch (Exception e)
        {
            mOnAppCPurchaseListener = new OnAppCPurchaseListener()
            {
                @Override
                public void onStarted(boolean isSucess) {}
                
                @Override
                public void resultPurchase(boolean isSuccess, String json) {}
            };
        }
        
        // Setup starts inside the constructor, so creating the object is enough to begin the
        // inventory sync and a later onStarted call.
        init();
    }
    
    /**
     * Setup finishes asynchronously. A failure is reported as onStarted(false); on success,
     * control passes to itemInfoAsync, which makes its own onStarted call when it is done.
     */
    void init()
    {
        final Context context = mActivity.getApplicationContext();
        // Create the helper, passing it our context and the public key to
        // verify signatures with
        mHelper = new IabHelper(context, "");
        
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
        {
            public void onIabSetupFinished(IabResult result)
            {
                if (!result.isSuccess())
                {
                    mOnAppCPurchaseListener.onStarted(false);
                    return;
                }
                
                itemInfoAsync();
            }
            
        });
        
    }
    
    /**
     * Synchronous form of the inventory query. It blocks the calling thread on queryInventory and
     * returns with no listener call when that throws.
     */
    void itemInfo()
    {
        ArrayList<String> productIds = new ArrayList<String>();
        ArrayList<ItemPurchase> purchases = new DB(mActivity.getApplicationContext()).findItemPurchaseAll();
        
        for (ItemPurchase item : purchases)
        {
            productIds.add(item.productId);
        }
        
        Inventory inventory;
        
        try
        {
            inventory = mHelper.queryInventory(true, productIds);
        }
        catch (IabException e)
        {
            e.printStackTrace();
            return;
        }
        
        for (String productId : productIds)
        {
            
            SkuDetails detail = inventory.getSkuDetails(productId);
        }
        
    }
    
    /**
     * Refreshes every product stored in the DB from one asynchronous store query and ends by
     * reporting onStarted with the query outcome.
     */
    void itemInfoAsync()
    {
        final Context context = mActivity.getApplicationContext();
        final DB db = new DB(context);
        
        // The product IDs to query are exactly those already saved locally, so a product that is
        // not in the DB is never asked about.
        ArrayList<ItemPurchase> purchases = db.findItemPurchaseAll();
        final ArrayList<String> productIds = new ArrayList<String>();
        
        for (ItemPurchase item : purchases)
        {
            productIds.add(item.productId);
        }
        
        // The true flag asks for SKU details as well as purchases, and getSkuDetails below relies
        // on those details.
        mHelper.queryInventoryAsync(true, productIds, new IabHelper.QueryInventoryFinishedListener()
        {
            
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inv)
            {
                if (result.isFailure())
                {
                    mOnAppCPurchaseListener.onStarted(false);
                    return;
                }
                
                // Each product is loaded again from the DB and skipped if the row or its store
                // details are missing. An exception on one product drops only that product's save,
                // and the loop goes on.
                for (String productId : productIds)
                {
                    ItemPurchase item = db.findItemPurchaseByProductId(productId);
                    if (item == null)
                        continue;
                    
                    try
                    {
                        SkuDetails detail = inv.getSkuDetails(productId);
                        if (detail == null)
                            continue;
                        
                        // The store's detail JSON goes to setJson before the row is saved at the
                        // end of the block.
                        item.setJson(new JSONObject(detail.getJson()));
                        
                        boolean isPurchase = inv.hasPurchase(productId); // 구입여부
                        
                        int count = mItemStore.getItemCount(context, item.categoryKey);
                        // For the FIX type the count follows ownership: 1 if the store reports a
                        // purchase and 0 if it does not.
                        if (item.productType.equals(ItemPurchase.PRODUCT_TYPE_FIX))
                        {
                            // 1:non consume,지속형
                            mItemStore.setItemCount(context, item.categoryKey, isPurchase ? 1 : 0, false);
                        }
                        else
                        {
                            // For every other type, an owned purchase is consumed. The consume
                            // callback then calls updateItem, so purchases left unconsumed from
                            // earlier runs are credited here.
                            if (isPurchase)
                            {
                                try
                                {
                                    // 0:consume
                                    com.google.android.billing.Purchase pur = inv.getPurchase(productId);
                                    mHelper.consumeAsync(pur, mConsumeFinishedListener);
                                }
                                catch (Exception e)
                                {
                                    Log.d("appc", "error consume", e);
                                }
                            }
                        }
                        
                        db.storeItemPurchase(item);
                    }
                    catch (Exception e)
                    {
                        
                    }
                    
                }
                
                // Reported as success once the loop ends, even if some products were skipped;
                // consume callbacks started in the loop can still arrive after this.
                mOnAppCPurchaseListener.onStarted(true);
                
            }
        });
    }
    
    /**
     * Reports resultPurchase(false, "") when no license key is stored. Otherwise a worker thread
     * logs a click, launches the flow with the user ID as the extra data argument, and then logs
     * an order.
     */
    void purchase(final String productId)
    {
        final Context context = mActivity.getApplicationContext();
        
        if (!Preference.isLicenseKey(context))
        {
            mOnAppCPurchaseListener.resultPurchase(false, "");
            return;
        }
        
        try
        {
            Utils.connThread(new Runnable()
            {
                @Override
                public void run()
                {
                    ItemPurchase item = mItemStore.getItemPurchase(context, productId);
                    mItemStore.sendLog(ItemStore.ACTION_CLICK, item);
                    
                    try
                    {
                        // An exception here is swallowed, and ACTION_ORDER is still logged below.
                        mHelper.launchPurchaseFlow(mActivity, productId, REQUEST_CODE, mPurchaseFinishedListener, Preference.getUserId(context));
                    }
                    catch (Exception e)
                    {
                        
                    }
                    
                    mItemStore.sendLog(ItemStore.ACTION_ORDER, item);
                }
            });
        }
        catch (Exception e)
        {
            
        }
        
    }
    
    /**
     * Must be called from the host's onActivityResult with its arguments unchanged;
     * handleActivityResult then calls mPurchaseFinishedListener. The call runs on a worker thread,
     * and its boolean result is not used.
     */
    void isPurchaseResult(final int requestCode, final int resultCode, final Intent data)
    {
        try
        {
            Utils.connThread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        mHelper.handleActivityResult(requestCode, resultCode, data);
                    }
                    catch (Exception e)
                    {
                        
                    }
                }
            });
        }
        catch (Exception e)
        {
            
        }
        
    }
    
    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
                                                                      {
                                                                          // A failed result, a null purchase or a SKU missing
                                                                          // from the DB ends the flow with no listener call. A
                                                                          // consumable is credited only after its consume
                                                                          // succeeds, while other types are credited right
                                                                          // away.
                                                                          public void onIabPurchaseFinished(IabResult result, com.google.android.billing.Purchase purchase)
                                                                          {
                                                                              if (result.isFailure())
                                                                              {
                                                                                  return;
                                                                              }
                                                                              
                                                                              if (purchase == null)
                                                                              {
                                                                                  return;
                                                                              }
                                                                              
                                                                              Context context = mActivity.getApplicationContext();
                                                                              ItemPurchase item = new DB(context).findItemPurchaseByProductId(purchase.getSku());
                                                                              
                                                                              if (item == null) // no such product
                                                                              {
                                                                                  return;
                                                                              }
                                                                              
                                                                              if (item.productType.equals(ItemPurchase.PRODUCT_TYPE_CONSUME)) // 0:consume
                                                                              {
                                                                                  try
                                                                                  {
                                                                                      mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                                                                                  }
                                                                                  catch (Exception e)
                                                                                  {
                                                                                      
                                                                                  }
                                                                              }
                                                                              else
                                                                              {
                                                                                  updateItem(purchase);
                                                                              }
                                                                              
                                                                          }
                                                                      };
    
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener()
                                                                 {
                                                                     // Credit happens only after a successful consume, so
                                                                     // a failed consume produces no listener call.
                                                                     public void onConsumeFinished(com.google.android.billing.Purchase purchase, IabResult result)
                                                                     {
                                                                         if (result.isSuccess())
                                                                         {
                                                                             updateItem(purchase);
                                                                         }
                                                                     }
                                                                 };
    
    /**
     * Loads the product again by SKU, adds its itemCount to its category's count, logs the
     * purchase, and reports the new category count.
     */
    private void updateItem(com.google.android.billing.Purchase purchase)
    {
        Context context = mActivity.getApplicationContext();
        DB db = new DB(context);
        ItemPurchase item = db.findItemPurchaseByProductId(purchase.getSku());
        
        mItemStore.addItemCount(context, item.categoryKey, item.itemCount, true);
        mItemStore.sendLog(ItemStore.ACTION_PURCHASE, item);
        
        if (mOnAppCPurchaseListener != null)
        {
            // The count is read back after addItemCount, so currentCount reflects the credit that
            // was just added.
            int itemCount = mItemStore.getItemCount(context, item.categoryKey);
            try
            {
                // Sends the keys productType, productID, categoryKey and currentCount to the
                // listener.
                JSONObject json = new JSONObject();
                json.put("productType", item.productType);
                json.put("productID", item.productId);
                json.put("categoryKey", item.categoryKey);
                json.put("currentCount", itemCount);
                
                mOnAppCPurchaseListener.resultPurchase(true, json.toString());
            }
            catch (Exception e)
            {
                // When building the JSON fails, the purchase is reported to the listener as a
                // failure with an empty string.
                mOnAppCPurchaseListener.resultPurchase(false, "");
            }
        }
    }
    
    /**
     * Releases the helper; make no billing calls after this.
     */
    void dispose()
    {
        mHelper.dispose();
    }
    
    int getItemCount(final Context context, String categoryKey)
    {
        return mItemStore.getItemCount(context, categoryKey);
    }
    
    ItemPurchase getItemPurchase(final Context context, String productId)
    {
        return mItemStore.getItemPurchase(context, productId);
    }
    
    /**
     * Filters a categories JSON down to the active categories and items and fills in counts and
     * prices. An empty active list means no filtering at all. Example: active entries {A,p1} with
     * input A[p1,p2] and B[p3] give output A[p1] only. Any exception makes the method return null.
     */
    String editItems(final Context context, String itemsJson)
    {
        try
        {
            mItemStore.sendItems(context);
            
            // Builds a map from category key to a map of item ID to ItemActive; keys that repeat
            // collect into one inner map.
            ArrayList<ItemActive> list = mItemStore.getActiveCategories(context);
            HashMap<String, HashMap<String, ItemActive>> activeMap
                = new HashMap<String, HashMap<String, ItemActive>>();
            for (ItemActive active : list)
            {
                if (!activeMap.containsKey(active.key))
                {
                    HashMap<String, ItemActive> activeItems = new HashMap<String, ItemActive>();
                    activeItems.put(active.itemId, active);
                    activeMap.put(active.key, activeItems);
                }
                else
                {
                    HashMap<String, ItemActive> activeItems = activeMap.get(active.key);
                    activeItems.put(active.itemId, active);
                    activeMap.put(active.key, activeItems);
                }
            }
            
            JSONObject json = new JSONObject(itemsJson);
            JSONArray array = json.getJSONArray("categories");
            ArrayList<ItemCategory> categoryArray = ItemCategory.toEntities(array);
            
            HashMap<String, ItemCategory> hiddenCategories = new HashMap<String, ItemCategory>();
            HashMap<String, ItemPurchase> hiddenItems = new HashMap<String, ItemPurchase>();
            for (ItemCategory category : categoryArray)
            {
                // A category is visible when nothing is active or its key is in the map; hidden
                // categories are removed after this loop.
                if (activeMap.isEmpty() || activeMap.containsKey(category.categoryKey))
                {
                    category.currentCount = getItemCount(context, category.categoryKey);
                    
                    for (ItemPurchase item : category.items)
                    {
                        
                        // The inner map is only read here when activeMap holds this category key,
                        // so get does not return null at this point.
                        if (activeMap.isEmpty() || activeMap.get(category.categoryKey).containsKey(item.productId))
                        {
                            
                            ItemPurchase sharedItem = getItemPurchase(context, item.productId);
                            item.price = sharedItem.price;
                            // For a FIX category, _price takes the price of each visible item in
                            // turn, so the last visible item sets it.
                            if (category._productType.equals(ItemPurchase.PRODUCT_TYPE_FIX))
                                category._price = sharedItem.price;
                        }
                        else
                        {
                            // Hidden items are keyed only by productId. A product hidden in one
                            // category is therefore also removed from any other visible category
                            // that lists it.
                            hiddenItems.put(item.productId, item);
                        }
                        
                    }
                }
                else
                {
                    hiddenCategories.put(category.categoryKey, category);
                }
            }
            
            // Removal uses the iterator, since removing through the list inside a for-each loop
            // would throw ConcurrentModificationException.
            for (Iterator<ItemCategory> i = categoryArray.iterator(); i.hasNext();)
            {
                ItemCategory item = i.next();
                
                if (hiddenCategories.containsKey(item.categoryKey))
                    i.remove();
            }
            
            int size = categoryArray.size();
            for (int j = 0; j < size; j++)
            {
                ItemCategory item = categoryArray.get(j);
                
                for (Iterator<ItemPurchase> i = item.items.iterator(); i.hasNext();)
                {
                    ItemPurchase item2 = i.next();
                    
                    if (hiddenItems.containsKey(item2.productId))
                        i.remove();
                }
            }
            
            JSONArray array2 = ItemCategory.toJsons(categoryArray);
            
            json = new JSONObject();
            json.put("categories", array2);
            
            return json.toString();
        }
        catch (Exception e)
        {
            
        }
        return null;
    }
    
    /**
     * onStarted carries the outcome of setup and the inventory sync. resultPurchase carries either
     * true with the purchase JSON or false with an empty string.
     */
    interface OnAppCPurchaseListener
    {
        void onStarted(boolean isSucess);
        
        void resultPurchase(boolean isSuccess, String json);
    }
    
}
