/*
 * Turns a set of JSON strings into a sorted list of PromoCode objects with no duplicates, skipping
 * null or empty strings and any string that PromoCode.fromGson maps to null.
 */
package com.zenrenix.taxophone.provider.promotion_provider.internal;

import com.google.gson.Gson;
import com.zenrenix.taxophone.provider.promotion_provider.models.PromoCode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class PromoCodeSetParser {


    public List<PromoCode> parseCodes(Set<String> source, Gson gson) {

        List<PromoCode> result = new ArrayList<>();

        if (!source.isEmpty()) {

            for (String code : source) {

                if (code == null || code.isEmpty()) continue;

                PromoCode promoCode = PromoCode.fromGson(code, gson);

                // contains uses PromoCode.equals, so equal codes keep only the first one met in
                // the set's iteration order. Sorting happens after that.
                if (promoCode != null && !result.contains(promoCode)) {
                    result.add(promoCode);
                }
            }
        }

        Collections.sort(result, PromoCode.getCodesComparator());


        return result;
    }
}
