-- FitApp database, version 1
CREATE TABLE IF NOT EXISTS ejercicios (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    nombre TEXT,
    descripcion TEXT,
    idGrupoMuscular INTEGER NOT NULL DEFAULT 0,
    idTipoEjercicio INTEGER,
    creadoPorUsuario INTEGER NOT NULL DEFAULT 0,
    eliminado INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS musculosEnEjercicio (
    idEjercicio INTEGER,
    idMusculo INTEGER
);

CREATE TABLE IF NOT EXISTS alimentos (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    nombre TEXT,
    proteinasKg INTEGER,
    proteinasLbs INTEGER,
    carbohidratosKg INTEGER,
    carbohidratosLbs INTEGER,
    grasasKg INTEGER,
    grasasLbs INTEGER,
    caloriasKg INTEGER,
    caloriasLbs INTEGER,
    descripcion TEXT,
    creadoPorUsuario INTEGER NOT NULL DEFAULT 0,
    eliminado INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS rutinas (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    nombre TEXT,
    fecha INTEGER,
    esPlantilla INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS ejerciciosRutina (
    idRutina INTEGER,
    idEjercicio INTEGER,
    numSetsProg INTEGER,
    repeticionesProg TEXT,
    pesoProgKg TEXT,
    pesoProgLbs TEXT,
    tiempoProg INTEGER,
    repeticionesReal TEXT,
    pesoRealKg TEXT,
    pesoRealLbs TEXT,
    tiempoReal INTEGER
);

CREATE TABLE IF NOT EXISTS ejerciciosEsporadicos (
    idEjercicio INTEGER,
    fecha INTEGER,
    numSets INTEGER,
    repeticiones TEXT,
    pesoKg TEXT,
    pesoLbs TEXT,
    tiempo INTEGER
);

CREATE TABLE IF NOT EXISTS menus (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    nombre TEXT,
    fecha INTEGER,
    esPlantilla INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS comidas (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    idMenu INTEGER,
    hora INTEGER
);

CREATE TABLE IF NOT EXISTS alimentosEnComida (
    idComida INTEGER,
    idAlimento INTEGER,
    cantidadProgKg INTEGER,
    cantidadProgLbs REAL,
    cantidadRealKg INTEGER NOT NULL DEFAULT 0,
    cantidadRealLbs REAL NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS alimentosEsporadicos (
    idAlimento INTEGER,
    fecha INTEGER,
    cantidadKg INTEGER,
    cantidadLbs REAL
);

CREATE TABLE IF NOT EXISTS medidas (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    fecha INTEGER,
    alturaCm REAL,
    alturaIn REAL,
    pesoKg REAL,
    pesoLbs REAL,
    grasaCorporal INTEGER,
    pechoCm REAL,
    pechoIn REAL,
    brazosCm REAL,
    brazosIn REAL,
    hombrosCm REAL,
    hombrosIn REAL,
    cinturaCm REAL,
    cinturaIn REAL,
    caderaCm REAL,
    caderaIn REAL,
    antebrazoCm REAL,
    antebrazoIn REAL,
    cuelloCm REAL,
    cuelloIn REAL,
    musloCm REAL,
    musloIn REAL,
    gemeloCm REAL,
    gemeloIn REAL,
    esTarget INTEGER NOT NULL DEFAULT 0
);
