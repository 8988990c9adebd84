package it.zalvanex.bikeplus.model.enumeratives;

/**
 * Declaration order fixes ordinal() and compareTo, so inserting or reordering steps changes those
 * values. The timeout constants below carry no unit in this type: name registration allows 25000,
 * the other bike steps 3000, and server confirmation 5000.
 */
public enum AuthenticationProcessStatus {

    // stato sconosciuto
    UNKNOWN_STATUS,

    // controllo dello stato della bici
    CHECK_BIKE_STATUS,

    // check se la bici e' registrata lato firmware
    CHECK_REGISTERED_FIRMWARE_SIDE,

    // registrazione
    REGISTRATION,

    // autenticazione manuale
    MANUAL_AUTHENTICATION,

    // attesa della risposta della bici all'autenticazione
    WAITING_FOR_BIKE_AUTH_RESPONSE,

    // autenticazione automatica
    AUTOMATIC_AUTHENTICATION,

    // scrivo il PIN lato bici
    SAVING_PIN_INTO_BIKE,

    // scrivo il nome lato bici
    SAVING_NAME_INTO_BIKE,

    // scrivo i dati sul server bikeplus
    SAVING_ON_BIKEPLUS_WEBSERVER,

    // scrivo sulla bici la registrazione presente sul server
    SAVING_BIKE_REGISTERED_ON_WEBSERVER_INTO_BIKE,

    // indica lo stato in cui tutto é andato a buon fine
    AUTHENTICATED;

    // tempi di timeout per ciascuno step

    // check se la bici è stata registrata, in firmware lato bici
    public static final int TIMEOUT_CHECKING_REGISTERED_FIRMWARE_SIDE = 3000;
    // registro il nome sulla bici
    public static final int TIMEOUT_REGISTER_NAME = 25000;
    // registro il PIN sulla bici
    public static final int TIMEOUT_REGISTER_PIN = 3000;
    // controllo del PIN
    public static final int TIMEOUT_CHECKING_PIN = 3000;
    // conferma dal server della registrazione
    public static final int TIMEOUT_SERVER_REGISTERED_CONFIRM = 5000;
}
