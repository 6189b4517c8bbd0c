package com.talredor.compensa.presentation.base.constants

/**
 * Almacena un conjunto de constantes transversales para cualquier package.
 */
object GlobalConstants {

    // Path donde se almacena el codigo de registro horario
    const val PATH_REGISTER_TIME = "registrohorario/index"

    // Path de la pantalla de registro
    const val PATH_LOGIN_REGISTRO = "https://www.benefits-portal.example/Public/Registro.aspx"

    // Los SAML del Entorno
    const val SAML_BASE_DOMAIN = "saml.benefits-portal.example"

    // URL de Login Nativo
    const val PATH_LOGIN = "https://www.benefits-portal.example/login.aspx"

    // Método para devolver el login
    val loginPath: String get() {
        return PATH_LOGIN
    }

    // Dominio Base del Entorno
    const val BASE_DOMAIN = "benefits-portal.example"

    // Dominios (con sus subdominios) que se abren dentro de la app en vez de externa
    val EXCEPTIONS_URL = arrayOf(
        "client-a.example",
        "client-b.example",
        "microsoftonline.com",
        "msftauth.net",
        "live.com",
        "msauthimages.net",
        "client-c.example",
        "client-d-test.example",
        "client-d.example",
        "sso.client-e.example"
    )

    // Expresiones que salen del navegador
    val EXCEPTIONS_URL_OUT = arrayOf(
        "&OutAPP"
    )

    // SharedPreferences en las que se alamcena la configuración
    const val SHARED_PREF = "compensa_pref"

    // Token de notificaciones
    const val SHARED_TOKEN = "token_notificaciones_push"

    // Mapa de keys en el archivo de SharedPreferences
    const val SHARED_USER = "login_nativo_usuario"
    /**
     * These values are the keys stored in the preferences file. Renaming one loses whatever was
     * saved under the old name.
     */
    const val SHARED_SUSER = "login_nativo_password"
    const val SHARED_REMEMBER = "login_nativo_recordar_credenciales"

    // Código de petición para hacer una foto con la cámara
    const val TAKE_PICTURE = 1;

    // Clave para la URL de vídeo
    const val VIDEO_URL = "VIDEO_URL"

    // Códigos de petición para la selección de archivos
    const val INPUT_FILE_REQUEST_CODE = 2
    /**
     * Request codes 1, 2, 3 and 9000 must stay distinct so that activity results can be told apart
     * by code.
     */
    const val FILE_CHOOSER_RESULT_CODE = 3

    // Códigos de los canales de las notificaciones
    const val CHANNEL_ID = "fcm_default_channel"

    // Clave para el resultado de los de código distinto a OK
    const val PLAY_SERVICES_RESOLUTION_REQUEST = 9000

    // Titulo y mensaje de Firebase
    const val FIREBASE_TITLE = "titulo"
    /**
     * These are keys read from the message data. They must match the keys the sender puts in the
     * payload.
     */
    const val FIREBASE_MESSAGE = "mensaje"
    const val FIREBASE_TYPE = "tipo"
}
