/*
 * Keeps two static card stores shared across the process: a flat list changed by the add, remove,
 * reset and set calls, and a family-key map filled by cacheCards. getFamilyCards reads the map and
 * builds a new list of the non-null cards that report isFamilyAvailable, so callers can change
 * that result freely.
 */
package payment;

import com.zenrenix.taxophone.provider.payment_provider.models.CardForStorage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class CardStorage {

    /**
     * Not final: resetCards and setCards swap in another list, so a list got from getCards earlier
     * stops seeing later changes.
     */
    private static List cards = new ArrayList<>();
    private static final Map cardsByKey = new HashMap<>();

    public static void removeCard(CardForStorage cardForStorage) {
        cards.remove(cardForStorage);
    }

    public static void resetCards() {
        cards = new ArrayList<>();
    }

    public static void clearCardsCache() {
        cardsByKey.clear();
    }

    public static List getCards() {
        return cards;
    }

    public static int getCardsCount() {
        return cards.size();
    }

    /**
     * Null or empty keys, and keys never cached, give a new empty list, never null.
     */
    public static List getFamilyCards(final String familyKey) {
        if (familyKey == null || familyKey.isEmpty()) {
            return new ArrayList();
        }
        final List value = (List) cardsByKey.get(familyKey);
        if (value == null) {
            return new ArrayList();
        }
        List result = new ArrayList();
        for (Object cardObject : value) {
            if (cardObject != null) {
                CardForStorage card = (CardForStorage) cardObject;
                if (card.isFamilyAvailable()) {
                    result.add(card);
                }
            }
        }
        return result;
    }

    public static void addCard(CardForStorage cardForStorage) {
        cards.add(cardForStorage);
    }

    public static void setCards(List list) {
        cards = list;
    }

    public static void cacheCards(final String familyKey, final List cardsList) {
        if (familyKey == null || familyKey.isEmpty() || cardsList == null)
            return;
        cardsByKey.put(familyKey, cardsList);
    }
}
