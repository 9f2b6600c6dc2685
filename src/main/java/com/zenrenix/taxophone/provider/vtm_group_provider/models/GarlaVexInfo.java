/*
 * Gson-mapped top-level record made of a title, a list of VtmInfo entries and a nested Options
 * block. getTitle fulfils ITitled, so the object can be shown wherever a titled item is expected.
 * Options has no setters, so its flag and key come only from deserialization.
 */
package com.zenrenix.taxophone.provider.vtm_group_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.utils.ITitled;

import java.util.ArrayList;

@Keep
public class GarlaVexInfo implements ITitled {

    @SerializedName("title")
    private String title;

    /**
     * Filled from the JSON key "tm_keys"; if the key is absent Gson leaves the field null.
     */
    @SerializedName("tm_keys")
    private ArrayList<VtmInfo> vtmList;

    @SerializedName("options")
    private Options options;

    public Options getOptions() {
        return options;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public ArrayList<VtmInfo> getVtmList() {
        return vtmList;
    }

    public void setOptions(Options options) {
        this.options = options;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setVtmList(ArrayList<VtmInfo> vtmList) {
        this.vtmList = vtmList;
    }

    @Keep
    public static class Options {
        @SerializedName("use_yandex_metrika")
        private boolean useYandexMetric;
        @SerializedName("yandex_metrika_api_key")
        private String yandexMetricApiKey;

        public String getYandexMetricApiKey() {
            return yandexMetricApiKey;
        }

        public boolean isUseYandexMetric() {
            return useYandexMetric;
        }
    }
}
