/*
 * Holds purchases filled in by queryInventory. getAllPurchases returns the list itself, not a
 * copy.
 */
package com.beldelin.platform.android.googleplayv3;

import java.util.ArrayList;
import java.util.List;

public class Inventory {
    final List<Purchase> purchases = new ArrayList<>();

    public List<Purchase> getAllPurchases() {
        return purchases;
    }
}
