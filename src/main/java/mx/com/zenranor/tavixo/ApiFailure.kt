package mx.com.zenranor.tavixo

import java.io.IOException

/** Falla tipada con el código [status] de la respuesta. */
class ApiFailure(val status: Int) : IOException("El servidor rechazó la operación ($status).")
