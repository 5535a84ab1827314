/*
 * Tests HandlerResto against a real MySQL database whose location and credentials come from the
 * db.* system properties. Before each test, the restaurant and reservation tables are emptied and
 * refilled with two restaurants and six reservations, so ids and counts are known. Most tests call
 * the handler's handle method directly with path segments and a JSON body, then parse its String
 * reply; one test goes through the running proxy over HTTP. The tests check listings, day and hour
 * filters, free tables, booking, adding a restaurant, error replies, and that a bad date leaves no
 * database connection open.
 */
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HandlerRestoTest {
    private final HandlerResto resto = new HandlerResto();

    private static Connection connexion() throws Exception {
        // Each helper call opens its own connection from these properties and closes it, so no
        // state is kept between statements.
        String url = "jdbc:mysql://" + System.getProperty("db.host") + ":" + System.getProperty("db.port") + "/" + System.getProperty("db.name");
        return DriverManager.getConnection(url, System.getProperty("db.user"), System.getProperty("db.password"));
    }

    private static long connexionsOuvertes() throws Exception {
        try (Connection connexion = connexion()) {
            // Threads_connected counts every client connection on the server, including this one.
            // Every reading includes its own connection, so it cancels out when two readings are
            // compared.
            ResultSet res = connexion.createStatement().executeQuery("SHOW STATUS LIKE 'Threads_connected'");
            res.next();
            return res.getLong(2);
        }
    }

    private static void sql(String requete, Object... valeurs) throws Exception {
        try (Connection connexion = connexion()) {
            PreparedStatement prep = connexion.prepareStatement(requete);
            // JDBC parameters are 1-based, hence i + 1; setObject picks the SQL type from each
            // Java value.
            for (int i = 0; i < valeurs.length; i++)
                prep.setObject(i + 1, valeurs[i]);
            prep.execute();
        }
    }

    private static void reservation(int id_resto, String date, int nb_tables) throws Exception {
        // nb_personnes is four per table, so 3 tables become 12 people.
        sql("INSERT INTO reservation (id_resto, date, nb_tables, nb_personnes, nom, prenom, tel) VALUES (?, ?, ?, ?, ?, ?, ?)",
                id_resto, date, nb_tables, nb_tables * 4, "Martin", "Jean", "0600000000");
    }

    @BeforeEach
    void remplir() throws Exception {
        // TRUNCATE restarts the auto-increment counters, so the inserts below get ids 1 (Chez
        // Paul, 10 tables) and 2 (Le Port, 3 tables).
        sql("TRUNCATE restaurant");
        sql("TRUNCATE reservation");
        String sql_resto = "INSERT INTO restaurant (nom, adresse, latitude, longitude, nb_tables) VALUES (?, ?, ?, ?, ?)";
        sql(sql_resto, "Chez Paul", "1 rue des Lilas", 48.5, 6.25, 10);
        sql(sql_resto, "Le Port", "2 quai Ouest", 47.25, -2.5, 3);
        // Restaurant 1 gets five reservations, four of them on 2026-12-20 and inserted out of time
        // order so that sorting can be checked; restaurant 2 gets one.
        reservation(1, "2026-12-21 19:00:00", 3);
        reservation(1, "2026-12-20 19:30:00", 2);
        reservation(1, "2026-12-20 18:00:00", 1);
        reservation(1, "2026-12-20 21:00:00", 4);
        reservation(1, "2026-12-20 17:00:00", 2);
        reservation(2, "2026-12-20 19:00:00", 1);
    }

    private JSONObject appeler(String method, String body, String... paths) throws Exception {
        // Query arguments are always empty here. The body is encoded with the platform charset,
        // which only matters for non-ASCII text.
        return (JSONObject) new JSONParser().parse(resto.handle(method, List.of(paths), Map.of(), body.getBytes()));
    }

    private JSONArray reservations(String... paths) throws Exception {
        return (JSONArray) appeler("GET", "", paths).get("reservations");
    }

    @Test
    void listeDesRestaurantsParLeProxy() throws Exception {
        // The proxy is shared and started at most once per JVM. HandlerResto registers with it
        // over RMI before the request is sent.
        ProxyTest.demarrerProxy();
        HandlerResto.main(new String[]{"localhost", ProxyTest.RMI_PORT});
        HttpResponse<String> reponse = ProxyTest.envoyer("GET", "/db/restaurants", "");
        assertEquals("application/json", reponse.headers().firstValue("Content-Type").orElse(""));
        JSONArray restaurants = (JSONArray) ((JSONObject) new JSONParser().parse(reponse.body())).get("restaurants");
        assertEquals(2, restaurants.size());
        JSONObject paul = (JSONObject) restaurants.get(0);
        assertEquals("Chez Paul", paul.get("nom"));
        // Each restaurant carries a related link to its reservation listing, built from its id.
        assertEquals("/db/restaurants/1/reservations", ((JSONObject) paul.get("links")).get("related"));
    }

    @Test
    void unRestaurantOuInconnu() throws Exception {
        JSONObject port = appeler("GET", "", "db", "restaurants", "2");
        assertEquals("Le Port", port.get("nom"));
        assertEquals(3L, port.get("nb_tables"));
        // An unknown id and a non-numeric id both return {"restaurant":"inconnu"} rather than
        // failing.
        assertEquals("inconnu", appeler("GET", "", "db", "restaurants", "99").get("restaurant"));
        assertEquals("inconnu", appeler("GET", "", "db", "restaurants", "abc").get("restaurant"));
    }

    @Test
    void reservationsParDateEtParJour() throws Exception {
        JSONArray toutes = reservations("db", "restaurants", "1", "reservations");
        assertEquals(5, toutes.size());
        // Results come back sorted by date, so the 17:00 booking, inserted last, comes first, and
        // the next day's booking is fifth.
        assertEquals("2026-12-20 17:00:00", ((JSONObject) toutes.get(0)).get("date"));
        assertEquals("2026-12-21 19:00:00", ((JSONObject) toutes.get(4)).get("date"));
        // A day filter keeps the four bookings of 2026-12-20 and drops the one on the 21st.
        assertEquals(4, reservations("db", "restaurants", "1", "reservations", "2026-12-20").size());
        // une date invalide ne laisse pas de connexion ouverte
        long avant = connexionsOuvertes();
        for (int i = 0; i < 3; i++)
            appeler("GET", "", "db", "restaurants", "1", "reservations", "2026-13-45");
        // Connections may close after the call returns, so the count is polled for up to 20 × 100
        // ms before the final check.
        for (int i = 0; i < 20 && connexionsOuvertes() > avant; i++)
            Thread.sleep(100);
        assertTrue(connexionsOuvertes() <= avant);
    }

    @Test
    void reservationsParHeureEtTablesLibres() throws Exception {
        // The hour segment "19" matches only the 19:30 booking of that day, not the 19:00 booking
        // on the 21st.
        JSONObject heure = appeler("GET", "", "db", "restaurants", "1", "reservations", "2026-12-20", "19");
        JSONArray reservs = (JSONArray) heure.get("reservations");
        assertEquals(1, reservs.size());
        assertEquals("2026-12-20 19:30:00", ((JSONObject) reservs.get(0)).get("date"));
        JSONObject tables = (JSONObject) heure.get("tables");
        assertEquals(10L, tables.get("total_tables"));
        // Beside the bookings for that hour, the reply carries a tables object; the test expects 7
        // of 10 tables free.
        assertEquals(7L, tables.get("dispo_tables"));
    }

    @Test
    void reserverUneTableParQuatrePersonnesCommencees() throws Exception {
        String client = "\"id_resto\":2,\"date\":\"2026-12-22\",\"heure\":\"20:00\",\"nom\":\"Durand\",\"prenom\":\"Lea\",\"tel\":\"0611\"";
        // Tables are counted per started group of four: 4 people need 1 table, and 5 people need
        // 2.
        appeler("POST", "{" + client + ",\"personnes\":4}", "db", "restaurants", "reserver");
        appeler("POST", "{" + client + ",\"personnes\":5}", "db", "restaurants", "reserver");
        JSONArray reservs = reservations("db", "restaurants", "2", "reservations", "2026-12-22");
        assertEquals(2, reservs.size());
        JSONObject cinq = (JSONObject) reservs.get(1);
        // The date and heure fields are joined into one timestamp, with seconds added.
        assertEquals("2026-12-22 20:00:00", cinq.get("date"));
        assertEquals(5L, cinq.get("nb_personnes"));
        assertEquals(1L, ((JSONObject) reservs.get(0)).get("nb_tables"));
        assertEquals(2L, cinq.get("nb_tables"));
        // Both a missing personnes field and an heure of "soir" are answered with an erreur key.
        assertEquals("erreur", appeler("POST", "{" + client + "}", "db", "restaurants", "reserver").get("erreur"));
        String soir = client.replace("20:00", "soir") + ",\"personnes\":2";
        assertEquals("erreur", appeler("POST", "{" + soir + "}", "db", "restaurants", "reserver").get("erreur"));
    }

    @Test
    void ajouterUnRestaurant() throws Exception {
        appeler("POST", "{\"nom\":\"La Gare\",\"adresse\":\"3 place\",\"latitude\":45.5,\"longitude\":4.75,\"nb_tables\":6}",
                "db", "restaurants", "ajouterresto");
        JSONObject gare = appeler("GET", "", "db", "restaurants", "3");
        assertEquals("La Gare", gare.get("nom"));
        // latitude is read back as the string "45.5", while nb_tables comes back as a Long.
        assertEquals("45.5", gare.get("latitude"));
        assertEquals(6L, gare.get("nb_tables"));
        // A non-numeric nb_tables is rejected with an erreur key.
        assertEquals("erreur", appeler("POST", "{\"nom\":\"Le Lac\",\"nb_tables\":\"dix\"}", "db", "restaurants", "ajouterresto").get("erreur"));
    }
}
