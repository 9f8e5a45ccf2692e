package com.media.zatashima.studio.tenor.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A Tenor v1 trending or search response: its "results".
 */
public class TenorResponse {

    @SerializedName("results")
    private List<ResultItem> resultItems;

    public List<ResultItem> getResultItems() {
        return resultItems != null ? resultItems : new ArrayList<>();
    }
}
