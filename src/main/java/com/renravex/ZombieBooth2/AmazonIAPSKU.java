/*
 * Maps three in-app purchase SKU strings to constants, each with quantity 0, and keeps a set of
 * all SKU strings.
 */
package com.renravex.ZombieBooth2;

import java.util.HashSet;
import java.util.Set;

/**
 * Provides mapping between item SKUs and quantities.
 */
public enum AmazonIAPSKU {
    
	Brain500("brain500", 0),
	Brain1200("brain1200", 0),
	Brain3000("brain3000", 0);

    
    
    private String sku;
    private int quantity;
    
    /**
     * Filled by the static block, which runs after the constants exist; getAll returns this same
     * set.
     */
    private static Set<String> SKUS = new HashSet<String>();
    static {
    	SKUS.add(Brain500.getSku());
    	SKUS.add(Brain1200.getSku());
    	SKUS.add(Brain3000.getSku());
    }
    
	private AmazonIAPSKU(String sku, int quantity) {
        this.sku = sku;
        this.quantity = quantity;
    }

	/**
	 * Returns null for an unknown or null sku, since equals on a null argument is false.
	 */
	public static AmazonIAPSKU valueForSKU(String sku) {

		AmazonIAPSKU result = null;
		
		if (Brain500.getSku().equals(sku)) {
			result = Brain500;
		} else if (Brain1200.getSku().equals(sku)) {
			result = Brain1200;
		} else if (Brain3000.getSku().equals(sku)) {
			result = Brain3000;
		}
		
		return result;
	}

	public String getSku() {
		return sku;
	}

	public int getQuantity() {
		return quantity;
	}

	public static Set<String> getAll() {
		return SKUS;
	}

}
