package com.obtevia.enigma;

/**
 * A model on sale: its SKU (the model code) and the name shown in the purchase list.
 */
public class PurchaseList {
	public String PurchaseId;
	public String Name;
}
