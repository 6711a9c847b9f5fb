/*
 * Plain enum of four constants, ordered as declared.
 */
package com.soltenix.ameenstock_taking.common;

public enum StockAction {Nothing,Add,Modify,Delete}
