/*
 * Extends the audio engine's Content with a type string and a nullable sale price.
 */
package com.bn.nook.model;

import com.norleno.audioengine.model.Content;
import com.google.gson.annotations.SerializedName;

public class NookContent extends Content {
    public String type;
    @SerializedName(value="sale_price")
    public Float salePrice;
}
