/*
 * Collects what an inventory query found: product details and owned purchases, each keyed by sku.
 * Only code in this package can fill it, and callers get copies of it.
 */
package com.zalvera.integrations.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What an inventory query found: the products' details and the purchases the user owns.
 */
public class Inventory {
   /**
    * Insertion order is kept, and a later entry with the same sku replaces the earlier one, so
    * each sku appears once.
    */
   private final Map<String, SkuDetails> mSkuMap = new LinkedHashMap<String, SkuDetails>();
   private final Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();

   /**
    * The constructor is package-private, like the adders, so code outside this package can only
    * read an inventory.
    */
   Inventory() {
   }

   public SkuDetails getSkuDetails(String sku) {
      return mSkuMap.get(sku);
   }

   /** The skus that have details. */
   public List<String> getAllSkus() {
      // The list is a copy, so changes the caller makes to it do not reach the inventory.
      return new ArrayList<String>(mSkuMap.keySet());
   }

   public List<Purchase> getAllPurchases() {
      return new ArrayList<Purchase>(mPurchaseMap.values());
   }

   void addSkuDetails(SkuDetails d) {
      mSkuMap.put(d.getSku(), d);
   }

   void addPurchase(Purchase p) {
      mPurchaseMap.put(p.getSku(), p);
   }
}
