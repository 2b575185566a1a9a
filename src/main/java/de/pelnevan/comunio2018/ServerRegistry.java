/*
 * Maps each known game host name to one index into a set of parallel arrays holding URL prefixes,
 * league names, short names, icons and more. It does this by storing host-to-index entries in
 * itself as a HashMap. Lookups by host name fall back to index 0, or to the bare number, when the
 * host is unknown. All arrays must keep the same length and order, since a single index addresses
 * every one of them.
 */
package de.pelnevan.comunio2018;

import java.util.HashMap;

public class ServerRegistry extends HashMap<String, Integer> {
    /**
     * A host's position here is its index in every other array; the constructor records that
     * position in the map.
     */
    public final static String hosts[] = { "www.comunio.de", "comduo.comunio.de", "www.comunio-cl.com",
            "www.comuniogp.com", "www.wintercomunio.com", "www.comunio.com.tr", "www.comunio.es",
            "www.comuniodesegunda.es", "www.comunio.it", "www.comunio.pt", "www.comunio.co.uk",
            "www.comunio.fr", "classic.comunio.com" };
    private final static String mobileHosts[] = { "m.comunio.de", "m2.comunio.de", "", "", "", "",
            "", "", "", "", "", "m.comunio.fr", "" };
    private final static String urlPrefixes[] = { "de", "de2", "cl", "gp", "wi", "tr", "es", "es2", "it",
            "pt", "uk", "fr", "wm18" };
    private final static String leagueKeys[] = { "1.BL", "2.BL", "CL", "F1", "winter", ".tr", ".es",
            ".es2", ".it", ".pt", ".co.uk", ".fr", "wm18" };
    public final static String[] leagueNames = { "1. Bundesliga", "2. Bundesliga", "Champions League",
            "Formel 1","Wintersport", "Turkey Sueper Lig", "Primera Division", "Segunda Division", "Italy Serie A", "Portugal Liga Sagres",
            "Premier League", "France Ligue 1", "Weltmeisterschaft" };
    public final static String[] leagueShortNames = { "DE", "ZL", "CL", "GP", "WICOM", "TR", "ES", "SD", "IT",
            "PT", "UK", "FR", "WC" };
    /**
     * Icon resources, in the same order as hosts.
     */
    private final static int icons[] = { R.drawable.comunio_de, R.drawable.comduo_comunio_de, R.drawable.comunio_cl_com,
            R.drawable.comuniogp_com, R.drawable.wintercomunio_com, R.drawable.comunio_com_tr, R.drawable.comunio_es, R.drawable.comunio_es2,
            R.drawable.comunio_it, R.drawable.comunio_pt, R.drawable.comunio_co_uk, R.drawable.comunio_fr, R.drawable.comunio_wm2018 };

    public ServerRegistry() {
        for (int i = 0; i < hosts.length; i++) {
            this.put(hosts[i], i);
        }
    }

    /**
     * The sport of the host's game: 1 motorsport, 2 winter sports; every other name, known or
     * not, gives 0 (football).
     */
    public static int sportTypeOf(String hostname) {
        // hostname must not be null, since compareTo is called on it.
        if (hostname.compareTo("www.wintercomunio.com") == 0) {
            return 2;
        } else if (hostname.compareTo("www.comuniogp.com") == 0) {
            return 1;
        } else {
            // default to "comuniode"
            return 0;
        }
    }

    /**
     * Returns the icon of the given host, or the first icon if the host is unknown.
     */
    public int getIconResource(String hostname) {
        if (containsKey(hostname)) {
            int idx = get(hostname);
            return icons[idx];
        }
        return icons[0];
    }

    public String formatLeagueId(String hostname, int leagueId) {
        if (containsKey(hostname)) {
            int idx = get(hostname);
            return leagueShortNames[idx] + leagueId;
        }
        return "" + leagueId;
    }

    /**
     * An unknown host gets "de", the prefix at index 0.
     */
    public String getUrlPrefix(String hostname) {
        if(containsKey(hostname)){
            int idx = get(hostname);
            return urlPrefixes[idx];
        }
return urlPrefixes[0];
    }
}
