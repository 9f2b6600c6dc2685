/*
 * Turns a parsed address into WHERE clauses for the house, point and street queries in
 * LocalAddressRepository. Each method returns null for a null address. Otherwise it uppercases the
 * street text, splits it on single spaces, requires every word to appear somewhere in the
 * upper_name column, and then adds a clause for the house value. Values are written into the SQL
 * as double-quoted literals, with embedded double quotes doubled.
 */
package app.address;

import android.text.TextUtils;

import com.zenrenix.taxophone.provider.geocoding_provider.models.HeuristicAddress;

abstract class WhereClauseBuilder {

    /**
     * Условие WHERE для поиска домов по улице и номеру дома
     */
    static String buildHouseWhere(HeuristicAddress heuristicAddress){
        StringBuilder streetBuilder = new StringBuilder();
        StringBuilder houseBuilder = new StringBuilder();

        if (heuristicAddress == null) {
            return null;
        }

        // если улица не указана
        if (TextUtils.isEmpty(heuristicAddress.getStreet())) {
            // With no street, this matches every row whose upper_name is not null and keeps the
            // clause non-empty, so the house part can start with AND.
            streetBuilder.append("s.upper_name");
            streetBuilder.append(" LIKE \"%\"");

        }
        // если улица указана
        else {
            // разбиение в массив всех 'слов' из адреса для условий LIKE
            String[] words = heuristicAddress.getStreet().toUpperCase().split(" ");

            for (int i = 0; i < words.length; i++) {
                // Every word after the first is joined with AND.
                if (i != 0) {
                    String s = streetBuilder.toString();
                    streetBuilder = new StringBuilder(s);
                    streetBuilder.append(" AND ");
                    streetBuilder.append("s.upper_name");
                    streetBuilder.append(" LIKE \"%");
                    // Doubling double quotes keeps the word inside its literal.
                    streetBuilder.append(words[i].replace("\"", "\"\""));
                    streetBuilder.append("%\"");
                } else {
                    streetBuilder = new StringBuilder();
                    streetBuilder.append("s.upper_name");
                    streetBuilder.append(" LIKE \"%");
                    streetBuilder.append(words[i].replace("\"", "\"\""));
                    streetBuilder.append("%\"");
                }
            }
        }

        // если номер дома указан
        if (!TextUtils.isEmpty(heuristicAddress.getHouse())) {
            houseBuilder.append(" AND ");
            houseBuilder.append("h.name");
            houseBuilder.append(" LIKE \"");
            // The house value is not uppercased, so it matches h.name as typed.
            houseBuilder.append(heuristicAddress.getHouse().replace("\"", "\"\""));
            houseBuilder.append("%\"");
        }

        String whereClause = "WHERE %1$s%2$s";
        // The house part starts with " AND ", so it attaches directly after the street conditions.
        return String.format(whereClause, streetBuilder.toString(), houseBuilder.toString());
    }

    /**
     * Условие WHERE для поиска точек по названию
     */
    static String buildPoiWhere(HeuristicAddress heuristicAddress){
        StringBuilder streetBuilder = new StringBuilder();
        StringBuilder houseBuilder = new StringBuilder();

        if (heuristicAddress == null) {
            return null;
        }

        // если улица не указана
        if (TextUtils.isEmpty(heuristicAddress.getStreet())) {
            streetBuilder.append("p.upper_name");
            streetBuilder.append(" LIKE \"%\"");

        }
        // если улица указана
        else {
            // разбиение в массив всех 'слов' из адреса для условий LIKE
            String[] words = heuristicAddress.getStreet().toUpperCase().split(" ");

            for (int i = 0; i < words.length; i++) {
                if (i != 0) {
                    String s = streetBuilder.toString();
                    // Each later word prepends one more space to the clause, which SQL ignores.
                    streetBuilder = new StringBuilder(" ");
                    streetBuilder.append(s);
                    streetBuilder.append(" AND ");
                    streetBuilder.append("p.upper_name");
                    streetBuilder.append(" LIKE ");
                    streetBuilder.append("\"%");
                    streetBuilder.append(words[i].replace("\"", "\"\""));
                    streetBuilder.append("%\"");
                } else {
                    streetBuilder = new StringBuilder();
                    streetBuilder.append("p.upper_name");
                    streetBuilder.append(" LIKE \"%");
                    streetBuilder.append(words[i].replace("\"", "\"\""));
                    streetBuilder.append("%\"");
                }
            }
        }

        // если номер дома указан
        if (!TextUtils.isEmpty(heuristicAddress.getHouse())) {
            houseBuilder.append(" AND ");
            houseBuilder.append("p.upper_name");
            houseBuilder.append(" LIKE \"%");
            // The house value keeps its typed case and is wrapped in % wildcards on both sides.
            houseBuilder.append(heuristicAddress.getHouse().replace("\"", "\"\""));
            houseBuilder.append("%\"");
        }

        String whereClause = "WHERE %1$s%2$s";
        return String.format(whereClause, streetBuilder.toString(), houseBuilder.toString());
    }

    /**
     * Условие WHERE для поиска улиц по названию
     */
    static String buildStreetWhere(HeuristicAddress heuristicAddress){
        StringBuilder streetBuilder = new StringBuilder();
        StringBuilder houseBuilder = new StringBuilder();

        if (heuristicAddress == null) {
            return null;
        }

        // если улица не указана
        if (TextUtils.isEmpty(heuristicAddress.getStreet())) {
            streetBuilder.append("s.upper_name");
            streetBuilder.append(" LIKE \"%\"");

        }
        // если улица указана
        else {
            // разбиение в массив всех 'слов' из адреса для условий LIKE
            String[] words = heuristicAddress.getStreet().toUpperCase().split(" ");

            for (int i = 0; i < words.length; i++) {
                if (i != 0) {
                    String s = streetBuilder.toString();
                    streetBuilder = new StringBuilder(" ");
                    streetBuilder.append(s);
                    streetBuilder.append(" AND ");
                    streetBuilder.append("s.upper_name");
                    streetBuilder.append(" LIKE ");
                    streetBuilder.append("\"%");
                    streetBuilder.append(words[i].replace("\"", "\"\""));
                    streetBuilder.append("%\"");
                } else {
                    streetBuilder = new StringBuilder();
                    streetBuilder.append("s.upper_name");
                    streetBuilder.append(" LIKE \"%");
                    streetBuilder.append(words[i].replace("\"", "\"\""));
                    streetBuilder.append("%\"");
                }
            }
        }

        // если номер дома указан
        if (!TextUtils.isEmpty(heuristicAddress.getHouse())) {
            houseBuilder.append(" AND ");
            houseBuilder.append("s.upper_name");
            houseBuilder.append(" LIKE \"%");
            houseBuilder.append(heuristicAddress.getHouse().replace("\"", "\"\""));
            houseBuilder.append("%\"");
        }

        String whereClause = "WHERE %1$s%2$s";
        return String.format(whereClause, streetBuilder.toString(), houseBuilder.toString());
    }
}
