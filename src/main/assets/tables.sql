CREATE TABLE temperaments (
    _id INTEGER PRIMARY KEY,
    code TEXT,
    count INTEGER,
    label TEXT,
    c REAL, cis REAL, d REAL, dis REAL, e REAL, f REAL,
    fis REAL, g REAL, gis REAL, a REAL, ais REAL, h REAL,
    lfdnr INTEGER
);
CREATE TABLE instruments (
    _id INTEGER PRIMARY KEY,
    name TEXT,
    name_fr TEXT,
    type INTEGER,
    tuning TEXT,
    notes TEXT,
    name_de TEXT,
    symbol TEXT,
    instrument_group TEXT,
    pitch_range TEXT,
    name_int TEXT,
    p1 INTEGER, p2 INTEGER, p3 INTEGER, p4 INTEGER, p5 INTEGER,
    p6 INTEGER, p7 INTEGER, p8 INTEGER, p9 INTEGER, p10 INTEGER,
    p11 INTEGER, p12 INTEGER, p13 INTEGER, p14 INTEGER, p15 INTEGER,
    p16 INTEGER, p17 INTEGER, p18 INTEGER, p19 INTEGER, p20 INTEGER,
    p21 INTEGER, p22 INTEGER, p23 INTEGER, p24 INTEGER, p25 INTEGER
);
