/*
 * Checks that AddressHeuristics.parseAddress splits typed text into city, street, house and part,
 * and that removeIgnoredWords drops filler words. Each call gets a new PatternSet and the phone's
 * current city as the fallback.
 */
package app.address3;

import static org.junit.Assert.assertEquals;

import com.zenrenix.taxophone.provider.geocoding_provider.models.HeuristicAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.regex.Pattern;

/**
 * Splitting typed address text into city, street, house and house part.
 */
@RunWith(RobolectricTestRunner.class)
public class AddressHeuristicsTest {

    /**
     * The PatternSet combines AddressHeuristics' own house pattern, an alternation of two
     * upper-case city names, and a pattern of digits followed by an asterisk and optional letters.
     */
    private static AddressHeuristics.PatternSet patterns() {
        return new AddressHeuristics.PatternSet(AddressHeuristics.housePattern,
                Pattern.compile("МОСКВА|КАЗАНЬ"), Pattern.compile("[0-9]+\\*[A-Za-zа-яА-Я]*"));
    }

    @Test
    public void ignoredWordIsDroppedAndHouseGetsTheCurrentCity() {
        // The word before the street is removed and "13" is taken as the house, so the current
        // city "Москва" is filled in.
        HeuristicAddress address = AddressHeuristics.parseAddress("ул. Тверская 13", patterns(), "Москва");

        assertEquals("Тверская", address.getStreet());
        assertEquals("13", address.getHouse());
        assertEquals("Москва", address.getCity());
    }

    @Test
    public void typedCityWinsAndLetterBecomesThePart() {
        // A typed city overrides the current city, and the trailing letter of "19а" is split off
        // into the part.
        HeuristicAddress address = AddressHeuristics.parseAddress("Казань Баумана 19а", patterns(), "Москва");

        assertEquals("Казань", address.getCity());
        assertEquals("Баумана", address.getStreet());
        assertEquals("19", address.getHouse());
        assertEquals("а", address.getPart());
    }

    @Test
    public void numberLedStreetNameIsKeptWhole() {
        // A number in front of a word stays part of the street name. No house is found, so the
        // current city is not applied here.
        HeuristicAddress address = AddressHeuristics.parseAddress("8 Марта", patterns(), "Москва");

        assertEquals("8 Марта", address.getStreet());
        assertEquals("", address.getHouse());
        assertEquals("", address.getCity());
    }

    @Test
    public void ignoredWordsGoOnlyAsWholeWords() {
        // "проспект" is removed as a whole word, while "Улитина" starts with the same letters as
        // an ignored word and still comes back unchanged.
        assertEquals("Ленинский 30", AddressHeuristics.removeIgnoredWords("Ленинский проспект 30"));
        assertEquals("Улитина 5", AddressHeuristics.removeIgnoredWords("Улитина 5"));
    }
}
