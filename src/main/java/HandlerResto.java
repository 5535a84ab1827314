/*
 * Serves a restaurant and reservation database to a remote proxy over RMI. main finds the proxy in
 * a registry, exports a HandlerResto instance and registers it under the /db prefix, after which
 * the proxy calls handle for each forwarded request. Each call opens its own MySQL connection from
 * system properties, dispatches on the HTTP method and the path segments, runs prepared SQL
 * statements and turns the rows into a JSON string. GET reads the restaurant list, one restaurant,
 * its reservations overall, by day or by hour, and the tables still free around an hour; POST
 * inserts a reservation or a restaurant taken from a JSON body. No state is shared between calls,
 * and exceptions raised while handling are turned into an error JSON text instead of being thrown
 * to the proxy.
 */
import java.nio.charset.StandardCharsets;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class HandlerResto implements HttpHandlerProxyJson{
    /**
     * Path prefix under which the proxy routes requests here; the links written into responses
     * spell out /db literally instead of reading this field.
     */
    public static final String prefix = "/db";
    /**
     * Optional arguments override the registry host and then its port; a non-numeric port makes
     * parseInt throw before any lookup is made.
     */
    public static void main(String[] args) throws NotBoundException, RemoteException {
        String master_hostname = "proxy-master.example";
        int master_port = 34545;
        if (args.length > 0) {
            master_hostname = args[0];
            if (args.length > 1)
                master_port = Integer.parseInt(args[1]);
        }
        Registry registry = LocateRegistry.getRegistry(master_hostname, master_port);
        // The registry must hold the proxy under the name proxy, otherwise lookup throws
        // NotBoundException, which main lets propagate.
        ProxyI proxy = (ProxyI) registry.lookup("proxy");
        // Port 0 lets RMI pick any free port; the returned stub, not the local object, is what the
        // proxy receives, so its calls come back over the network. The exported object keeps the
        // process serving calls after main returns.
        HttpHandlerProxyJson remoteObj = (HttpHandlerProxyJson) UnicastRemoteObject.exportObject(new HandlerResto(),0);
        proxy.enregistrerServiceJSON(prefix, remoteObj);

    }



    /**
     * paths holds the request path split into segments, with index 1 expected to be restaurants;
     * arguments is never read and body is only parsed for POST. The reply is a JSON string in
     * every handled case: data, restaurant inconnu for an unknown or non-numeric id, reponse vide
     * for routes that match nothing or a finished POST, and erreur when an exception is caught.
     */
    @Override
    public String handle(String method, List<String> paths, Map<String,String> arguments, byte[] body) throws RemoteException {
        // Declared outside the try so the finally block can close it whichever branch ran.
        Connection connect = null;
        try {
            // Each connection setting comes from a JVM system property (db.user, db.password,
            // db.host, db.port, db.name) with a built-in default, so a deployment can override
            // them with -D options.
            String userName = System.getProperty("db.user", "dbuser");
            String password = System.getProperty("db.password", "PASSWORD_PLACEHOLDER");
            String serverName = System.getProperty("db.host", "db-server.example");
            String portNumber = System.getProperty("db.port", "3306");
            String dbName = System.getProperty("db.name", "dbuser");
            Properties connectionProps = new Properties();
            connectionProps.put("user", userName);
            connectionProps.put("password", password);
            String urlDB = "jdbc:mysql://" + serverName + ":";
            urlDB += portNumber + "/" + dbName;
            // A new connection for every request; a failure to connect jumps to the outer catch
            // and yields the erreur reply.
            connect = DriverManager.getConnection(urlDB, connectionProps);
            // Methods other than GET and POST skip both branches and get the vide reply.
            if (method.equals("GET")){
                // Exactly two segments returns the whole restaurant list.
                if (paths.size()==2 && paths.get(1).equals("restaurants")){ // /db/restaurants
                    JSONArray restaurants = new JSONArray();
                    // The column order here fixes the indexes 1 to 6 read below, so the two must
                    // change together.
                    String sql_restaurants = "Select id, nom, adresse, latitude, longitude, nb_tables from restaurant";
                    PreparedStatement prep_restaurants = connect.prepareStatement(sql_restaurants);
                    prep_restaurants.execute();
                    ResultSet res_restaurants = prep_restaurants.getResultSet();
                    while (res_restaurants.next()){
                        JSONObject resto = new JSONObject();
                        resto.put("id", res_restaurants.getInt(1));
                        resto.put("nom", res_restaurants.getString(2));
                        resto.put("adresse", res_restaurants.getString(3));
                        resto.put("latitude", res_restaurants.getString(4));
                        resto.put("longitude", res_restaurants.getString(5));
                        resto.put("nb_tables", res_restaurants.getInt(6));
                        // self and related point to this restaurant and to its reservations,
                        // matching the routes handled below; href repeats the id as a relative
                        // path and appears only in the list form.
                        JSONObject links = new JSONObject();
                        links.put("self", "/db/restaurants/"+res_restaurants.getInt(1));
                        links.put("related", "/db/restaurants/"+res_restaurants.getInt(1)+"/reservations");
                        resto.put("links", links);
                        resto.put("href", "restaurants/" + res_restaurants.getInt(1));
                        restaurants.add(resto);
                    }
                    JSONObject restaurants_obj = new JSONObject();
                    restaurants_obj.put("restaurants", restaurants);
                    // Closed here and again in finally; closing an already closed JDBC connection
                    // has no effect.
                    connect.close();
                    return restaurants_obj.toString();
                } else if (paths.size()>=3 && paths.get(1).equals("restaurants")) { //db/restaurants/<id> + autres
                    try {
                        int id = Integer.parseInt(paths.get(2));
                        // Existence is checked first so an unknown id gets the inconnu reply
                        // rather than an empty object or an empty reservation list.
                        String sql_verif_id = "select id from restaurant where id = ?";
                        PreparedStatement prep_verif_id = connect.prepareStatement(sql_verif_id);
                        prep_verif_id.setInt(1, id);
                        prep_verif_id.execute();
                        ResultSet res_verif_id = prep_verif_id.getResultSet();
                        if (res_verif_id.next()) { // si le restaurant existe

                            if (paths.size()==3) { // db/restaurants/<id>
                                String sql_idresto = "select id, nom, adresse, latitude, longitude, nb_tables from restaurant where id = ?";
                                PreparedStatement prep_idresto = connect.prepareStatement(sql_idresto);
                                prep_idresto.setInt(1, id);
                                prep_idresto.execute();
                                ResultSet res_idresto = prep_idresto.getResultSet();
                                // Same fields and links as in the list form but without href; each
                                // returned row rewrites the same keys.
                                JSONObject idresto = new JSONObject();
                                while (res_idresto.next()) {
                                    idresto.put("id", res_idresto.getInt(1));
                                    idresto.put("nom", res_idresto.getString(2));
                                    idresto.put("adresse", res_idresto.getString(3));
                                    idresto.put("latitude", res_idresto.getString(4));
                                    idresto.put("longitude", res_idresto.getString(5));
                                    idresto.put("nb_tables", res_idresto.getInt(6));
                                    JSONObject links = new JSONObject();
                                    links.put("self", "/db/restaurants/" + res_idresto.getInt(1));
                                    links.put("related", "/db/restaurants/" + res_idresto.getInt(1) + "/reservations");
                                    idresto.put("links", links);
                                }
                                connect.close();
                                return idresto.toString();
                            } else if (paths.size()==4 && paths.get(3).equals("reservations")) { // db/restaurants/<id>/reservations

                                // Implicit join on reservation.id_resto; ordering by the datetime
                                // column lists reservations chronologically. The seven selected
                                // columns map in order to the keys written below.
                                String sql_reservations = "SELECT reservation.id_reserv, reservation.date, reservation.nb_tables, reservation.nb_personnes, reservation.nom, reservation.prenom, reservation.tel\n" +
                                        "from restaurant, reservation\n" +
                                        "where restaurant.id=reservation.id_resto\n" +
                                        "and restaurant.id=?\n" +
                                        "order by reservation.date;";
                                PreparedStatement prep_reservations = connect.prepareStatement(sql_reservations);
                                prep_reservations.setInt(1, id);
                                prep_reservations.execute();
                                ResultSet res_reservations = prep_reservations.getResultSet();
                                // Wrapping the array under reservations means a restaurant with no
                                // bookings still returns an object holding an empty array.
                                JSONObject reservations = new JSONObject();
                                JSONArray reservs = new JSONArray();
                                while (res_reservations.next()) {
                                    JSONObject reserv = new JSONObject();
                                    reserv.put("id_reserv", res_reservations.getInt(1));
                                    reserv.put("date", res_reservations.getString(2));
                                    reserv.put("nb_tables", res_reservations.getInt(3));
                                    reserv.put("nb_personnes", res_reservations.getInt(4));
                                    reserv.put("nom", res_reservations.getString(5));
                                    reserv.put("prenom", res_reservations.getString(6));
                                    reserv.put("tel", res_reservations.getString(7));
                                    reservs.add(reserv);
                                }
                                reservations.put("reservations", reservs);
                                connect.close();
                                return reservations.toString();
                            } else if (paths.size() >= 5) {
                                try {
                                    // vérifie le format de la date
                                    LocalDate.parse(paths.get(4));
                                    if (paths.size()==5) { // db/restaurants/<id>/<date>/

                                            // DATE() drops the time part of reservation.date, so
                                            // every reservation on that day matches the validated
                                            // day text bound as the second parameter.
                                            String sql_res_date = "SELECT reservation.id_reserv, reservation.date, reservation.nb_tables, reservation.nb_personnes, reservation.nom, reservation.prenom, reservation.tel\n" +
                                                    "from restaurant, reservation\n" +
                                                    "where restaurant.id=reservation.id_resto\n" +
                                                    "and restaurant.id=?\n" +
                                                    "and DATE(reservation.date) = ?\n" +
                                                    "order by reservation.date;";
                                            PreparedStatement prep_res_date = connect.prepareStatement(sql_res_date);
                                            prep_res_date.setInt(1, id);
                                            prep_res_date.setString(2, paths.get(4));
                                            prep_res_date.execute();
                                            ResultSet res_res_date = prep_res_date.getResultSet();
                                            JSONObject res_date = new JSONObject();
                                            JSONArray tab_res_date = new JSONArray();
                                            while (res_res_date.next()) {
                                                JSONObject une_res_date = new JSONObject();
                                                une_res_date.put("id_reserv", res_res_date.getInt(1));
                                                une_res_date.put("date", res_res_date.getString(2));
                                                une_res_date.put("nb_tables", res_res_date.getInt(3));
                                                une_res_date.put("nb_personnes", res_res_date.getInt(4));
                                                une_res_date.put("nom", res_res_date.getString(5));
                                                une_res_date.put("prenom", res_res_date.getString(6));
                                                une_res_date.put("tel", res_res_date.getString(7));
                                                tab_res_date.add(une_res_date);
                                            }
                                            res_date.put("reservations", tab_res_date);
                                            connect.close();
                                            return res_date.toString();

                                    } else if (paths.size()==6) { // db/restaurants/<id>/<date>/<heure>
                                        // Segment 5 is the hour; parseInt only validates it, and a
                                        // non-numeric hour is swallowed by the empty catch below
                                        // so the request ends at the vide reply.
                                        try {
                                            // vérifie que l'heure est un nombre
                                            Integer.parseInt(paths.get(5));
                                            // Keeps reservations whose datetime lies in that hour
                                            // of that day, e.g. hour 20 matches times from 20:00
                                            // to 20:59.
                                            String sql_res_heure = "SELECT reservation.id_reserv, reservation.date, reservation.nb_tables, reservation.nb_personnes, reservation.nom, reservation.prenom, reservation.tel\n" +
                                                    "from restaurant, reservation\n" +
                                                    "where restaurant.id=reservation.id_resto\n" +
                                                    "and restaurant.id=?\n" +
                                                    "and DATE(reservation.date)=?\n" +
                                                    "and hour(reservation.date)=?\n" +
                                                    "order by reservation.date";
                                            PreparedStatement prep_res_heure = connect.prepareStatement(sql_res_heure);
                                            prep_res_heure.setInt(1, id);
                                            prep_res_heure.setString(2, paths.get(4));
                                            // The hour is bound as text; MySQL converts it to a
                                            // number when comparing it with HOUR().
                                            prep_res_heure.setString(3, paths.get(5));
                                            prep_res_heure.execute();
                                            ResultSet res_res_heure = prep_res_heure.getResultSet();
                                            JSONObject res_heure = new JSONObject();
                                            JSONArray tab_res_heure = new JSONArray();
                                            while (res_res_heure.next()) {
                                                JSONObject une_res_heure = new JSONObject();
                                                une_res_heure.put("id_reserv", res_res_heure.getInt(1));
                                                une_res_heure.put("date", res_res_heure.getString(2));
                                                une_res_heure.put("nb_tables", res_res_heure.getInt(3));
                                                une_res_heure.put("nb_personnes", res_res_heure.getInt(4));
                                                une_res_heure.put("nom", res_res_heure.getString(5));
                                                une_res_heure.put("prenom", res_res_heure.getString(6));
                                                une_res_heure.put("tel", res_res_heure.getString(7));
                                                tab_res_heure.add(une_res_heure);
                                            }
                                            res_heure.put("reservations", tab_res_heure);
                                            // Counts the tables still free around the requested
                                            // hour h: reservations that day whose hour is strictly
                                            // between h-2 and h+2, so h-1, h or h+1, are summed
                                            // and subtracted from the restaurant's total. Example:
                                            // 10 tables with bookings of 2 at 19h, 3 at 21h and 4
                                            // at 22h, asked for 20, gives 10-(2+3)=5. The filters
                                            // sit in the ON clause so the LEFT JOIN still returns
                                            // the restaurant row when nothing matches, and
                                            // COALESCE turns the null sum into 0.
                                            String sql_tables_heure = "SELECT restaurant.nb_tables, restaurant.nb_tables - COALESCE(SUM(reservation.nb_tables), 0) AS remaining_tables\n" +
                                                    "FROM restaurant\n" +
                                                    "LEFT JOIN reservation ON restaurant.id = reservation.id_resto \n" +
                                                    "AND DATE(reservation.date) = ?\n" +
                                                    "and hour(reservation.date)>?-2\n" +
                                                    "and hour(reservation.date)<?+2\n" +
                                                    "WHERE restaurant.id = ?";
                                            PreparedStatement prep_tables_heure = connect.prepareStatement(sql_tables_heure);
                                            // Bound in placeholder order: the day, the hour twice,
                                            // then the id used by the WHERE clause.
                                            prep_tables_heure.setString(1, paths.get(4));
                                            prep_tables_heure.setString(2, paths.get(5));
                                            prep_tables_heure.setString(3, paths.get(5));
                                            prep_tables_heure.setInt(4, id);
                                            prep_tables_heure.execute();
                                            ResultSet res_tables_heure = prep_tables_heure.getResultSet();
                                            JSONObject tables = new JSONObject();
                                            // The aggregate yields the total under total_tables
                                            // and the free count under dispo_tables, added next to
                                            // the hour's reservations.
                                            while (res_tables_heure.next()){
                                                tables.put("total_tables", res_tables_heure.getInt(1));
                                                tables.put("dispo_tables", res_tables_heure.getInt(2));
                                            }
                                            res_heure.put("tables", tables);
                                            connect.close();
                                            return res_heure.toString();


                                        } catch (NumberFormatException e){
                                    }
                                    }
                                } catch (DateTimeParseException e){
                                }
                            }
                        } else {
                            // Numeric id with no matching restaurant row.
                            JSONObject id_pas_trouve = new JSONObject();
                            id_pas_trouve.put("restaurant", "inconnu");
                            connect.close();
                            return id_pas_trouve.toString();
                        }
                    }catch (NumberFormatException e){
                        // A non-numeric id segment gets the same reply as an unknown id.
                        JSONObject id_non_nombre = new JSONObject();
                        id_non_nombre.put("restaurant", "inconnu");
                        connect.close();
                        return id_non_nombre.toString();
                    }
                }
            } else if (method.equals("POST")) {
                // The body is decoded as UTF-8 and must be a JSON object; malformed text raises
                // ParseException and a non-object value a ClassCastException, both ending in the
                // erreur reply.
                JSONParser parser = new JSONParser();
                try {
                    JSONObject bodyJson = (JSONObject) parser.parse(new String(body, StandardCharsets.UTF_8));
                    // Segment 2 names the action and the two checks are independent; a path
                    // shorter than three segments throws IndexOutOfBoundsException, which the
                    // outer catch turns into the erreur reply.
                    if (paths.get(1).equals("restaurants") && paths.get(2).equals("reserver")){
                        
                        String sql_reserver = "INSERT INTO `reservation` (`id_reserv`, `id_resto`, `date`, `nb_tables`, `nb_personnes`, `nom`, `prenom`, `tel`) VALUES (NULL, ?, ?, ?, ?, ?, ?, ?);";
                        PreparedStatement prep_reserver = connect.prepareStatement(sql_reserver);
                        // récupérer les valeurs du json (à partir des key) avec la fonction get

                      
                        String restaurant = String.valueOf(bodyJson.get("id_resto"));
                        String date = String.valueOf(bodyJson.get("date"));
                        String heure = String.valueOf(bodyJson.get("heure"));
                        // Values are read by key and turned into text with String.valueOf, so JSON
                        // numbers arrive as their decimal text.
                        String personnes = String.valueOf(bodyJson.get("personnes"));
        
                        String nom = String.valueOf(bodyJson.get("nom"));
                        String prenom = String.valueOf(bodyJson.get("prenom"));
                        String tel = String.valueOf(bodyJson.get("tel"));

                        // Day and time are joined with a space into one datetime text for the date
                        // column, of the form yyyy-MM-dd followed by the heure value.
                        String date_comp = date + " " + heure;

                        // One table per four guests, rounded up: 5 guests give ceil(1.25)=2
                        // tables, 8 give 2, 9 give 3. personnes must hold an integer, otherwise
                        // parseInt throws and the erreur reply is returned.
                        int tables = (int) Math.ceil(Integer.parseInt(personnes)/(double) 4);


                        // remplacer les marqueurs par ces valeurs

                        prep_reserver.setString(1, restaurant);
                        prep_reserver.setString(2, date_comp);
                        prep_reserver.setInt(3, tables);
                        prep_reserver.setString(4, personnes);
                        prep_reserver.setString(5, nom);
                        prep_reserver.setString(6, prenom);
                        prep_reserver.setString(7, tel);
                        try {// permet d'exécuter la requete
                            // A failed insert is rethrown to the outer catch, which logs it and
                            // returns the erreur reply.
                            prep_reserver.executeUpdate();
                        } catch (Exception e){
                            throw e;
                        }
                        // After a successful insert control falls through to the vide reply; no id
                        // or confirmation is sent back.
                        connect.close();
                    }
                    // Adding a restaurant takes nom, adresse, latitude, longitude and nb_tables
                    // from the body and binds them all as text.
                    if (paths.get(1).equals("restaurants") && paths.get(2).equals("ajouterresto")){
                        String sql_ajouter_resto = "INSERT INTO `restaurant` (`id`, `nom`, `adresse`, `latitude`, `longitude`, `nb_tables`) VALUES (NULL, ?, ?, ?, ?, ?);";
                        PreparedStatement prep_ajouter_resto = connect.prepareStatement(sql_ajouter_resto);
                        // nom is read with toString, so a body without nom throws
                        // NullPointerException and ends in the erreur reply; the other keys go
                        // through String.valueOf.
                        String nom = bodyJson.get("nom").toString();
                        String adresse = String.valueOf(bodyJson.get("adresse"));
                        String latitude = String.valueOf(bodyJson.get("latitude"));
                        String longitude = String.valueOf(bodyJson.get("longitude"));
                        String nb_tables = String.valueOf(bodyJson.get("nb_tables"));

                        prep_ajouter_resto.setString(1, nom);
                        prep_ajouter_resto.setString(2, adresse);
                        prep_ajouter_resto.setString(3, latitude);
                        prep_ajouter_resto.setString(4, longitude);
                        prep_ajouter_resto.setString(5, nb_tables);
                        try {
                            prep_ajouter_resto.executeUpdate();
                        } catch (Exception e){
                            throw e;
                        }
                        connect.close();
                    }
                }catch (ParseException e){
                    // Rethrown so a malformed body reaches the outer catch and gets the erreur
                    // reply.
                    throw e;
                }
            }
            // Reached by a finished POST and by every route that matched no branch.
            JSONObject retour = new JSONObject();
            retour.put("reponse", "vide");
            return retour.toString();
        }catch (Exception e){
            // Any exception while handling is printed to standard error; the finally block then
            // closes the connection and the erreur object below is returned.
            e.printStackTrace();
        } finally {
            // Closing a connection a branch already closed does nothing; a failure here is ignored
            // because the reply is already decided.
            try {
                if (connect != null)
                    connect.close();
            } catch (SQLException e) { // la connexion est déjà perdue
            }
        }
        JSONObject erreur = new JSONObject();
        erreur.put("erreur", "erreur");
        return erreur.toString();

    }
}
