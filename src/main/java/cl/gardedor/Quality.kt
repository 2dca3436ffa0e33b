package cl.gardedor

/** Calidad de una ubicación o de un activo; RecordStore la guarda por su nombre. */
enum class Quality { GOOD, FAIR, POOR, UNKNOWN }
