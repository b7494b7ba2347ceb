/*
 * Pairs an item number with string slots for four images and four other resource kinds, all
 * starting as empty strings rather than null.
 */
package com.solledex.MSA.bean;

public class ItemResources {

    public String itemNo = "";

    public String itemImage1 = "";
    public String itemImage2 = "";
    public String itemImage3 = "";
    public String itemImage4 = "";

    public String item360Resources = "";
    public String itemSpecResources = "";
    public String itemCompResources = "";
    public String itemFactResources = "";

}
