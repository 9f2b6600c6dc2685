-- The local address database that app.address.AddressDatabaseHelper copies from R.raw.addresses
-- and app.address.LocalAddressFinder / LocalAddressRepository / WhereClauseBuilder query.
-- build/make-addresses-db.py runs this file and fills the upper_name columns (Cyrillic upper case,
-- which SQLite's upper() does not do), then writes src/main/res/raw/addresses.

CREATE TABLE cities (
    id   INTEGER PRIMARY KEY,
    name TEXT NOT NULL
);

CREATE TABLE streets (
    id         INTEGER PRIMARY KEY,
    city_id    INTEGER NOT NULL REFERENCES cities(id),
    name       TEXT NOT NULL,
    upper_name TEXT
);

CREATE TABLE houses (
    id        INTEGER PRIMARY KEY,
    street_id INTEGER NOT NULL REFERENCES streets(id),
    name      TEXT NOT NULL,
    latitude  REAL NOT NULL,
    longitude REAL NOT NULL
);

CREATE TABLE poi (
    id         INTEGER PRIMARY KEY,
    city_id    INTEGER NOT NULL REFERENCES cities(id),
    name       TEXT NOT NULL,
    upper_name TEXT,
    latitude   REAL NOT NULL,
    longitude  REAL NOT NULL
);

CREATE INDEX houses_street ON houses(street_id);
CREATE INDEX houses_position ON houses(latitude, longitude);
CREATE INDEX poi_position ON poi(latitude, longitude);

INSERT INTO cities (id, name) VALUES
    (1, 'Москва'),
    (2, 'Казань');

INSERT INTO streets (id, city_id, name) VALUES
    (1, 1, 'Тверская'),
    (2, 1, 'Арбат'),
    (3, 1, 'Ленинский проспект'),
    (4, 2, 'Баумана');

INSERT INTO houses (id, street_id, name, latitude, longitude) VALUES
    (1, 1, '7',   55.759400, 37.610800),
    (2, 1, '13',  55.761500, 37.608800),
    (3, 1, '22А', 55.767300, 37.600900),
    (4, 2, '10',  55.751800, 37.598400),
    (5, 2, '38',  55.747900, 37.586200),
    (6, 3, '30',  55.708400, 37.582000),
    (7, 4, '19',  55.791800, 49.112900);

INSERT INTO poi (id, city_id, name, latitude, longitude) VALUES
    (1, 1, 'Белорусский вокзал', 55.776400, 37.581600),
    (2, 1, 'Парк Горького',      55.731500, 37.603600),
    (3, 2, 'Казанский кремль',   55.798400, 49.105200);
