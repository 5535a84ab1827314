CREATE TABLE IF NOT EXISTS restaurant (
    id INT AUTO_INCREMENT PRIMARY KEY,
    nom VARCHAR(255),
    adresse VARCHAR(255),
    latitude DOUBLE,
    longitude DOUBLE,
    nb_tables INT
);

CREATE TABLE IF NOT EXISTS reservation (
    id_reserv INT AUTO_INCREMENT PRIMARY KEY,
    id_resto INT,
    date DATETIME,
    nb_tables INT,
    nb_personnes INT,
    nom VARCHAR(255),
    prenom VARCHAR(255),
    tel VARCHAR(20)
);
