package it.zalvanex.bikeplus.model;

import android.util.Log;

import java.util.Observable;

/**
 * Shared observable holder for the latest bike readings. Observers are notified once per setData
 * call, on the thread that made the call.
 */
public class DataModel extends Observable {
    // SINGLETON... è l'unica istanza di DataModel presente nell'applicazione
    private static DataModel DataModelSess = null;
    // flag che indica che sono arrivati dei dati
    public static boolean someDataArrived = false;
    // data
    // SOC percentage
    private int soc = 0;
    // instant slope
    private float slope = 0;
    // bike speed
    private float bikespeed = 0;
    // partial km of trip
    private float partialkm = 0;
    // firmware version
    private float firmwareVersion = 0;
    // motor power
    private int motopower = 0;
    // temperature
    private int temperature = 0;
    // total km of bike
    private float totalkm = 0;
    // actual mode
    private int mode = 0;
    // actual command feedbacks
    private int commandFeedback1 = 0;
    private int commandFeedback2 = 0;
    private int commandFeedback3 = 0;
    // actual fault registers (16 + 12 flags)
    private boolean[] faults1 = {false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false};
    /**
     * The lengths 16 and 12 give 28 flags, which matches the fault numbers 1 to 28 produced in
     * demo mode.
     */
    private boolean[] faults2 = {false, false, false, false, false, false, false, false, false, false, false, false};
    // actual faults as string
    private String faultsString = "";

    // operazione di registrazione dell'unica istanza
    public static DataModel instance() {
        // The model is created lazily without locking. The first caller gets a model with every
        // field at zero and all fault flags false.
        if(DataModelSess==null) {
            DataModelSess = new DataModel();
        }
        return DataModelSess;
    }

    /**
     * A later instance() builds a new model with default values. Observers added to the old model
     * are not carried over.
     */
    public static void destroyIstance() {
        DataModelSess=null;
    }


    // aggiorna i dati, li scrive nel log e notifica gli observer
    public void setData(int soc, float slope, float bikespeed, float partialkm, float firmwareVersion,
                        int motopower, int temperature, float totalkm, int mode, int commandfeedback1,
                        boolean[] faults1, boolean[] faults2, int commandFeedback2, int commandFeedback3, String faultsString) {
        // setto tutti i dati ricevuti nei campi della classe
        this.soc = soc;
        this.slope = slope;
        this.bikespeed = bikespeed;
        this.partialkm = partialkm;
        this.firmwareVersion = firmwareVersion;
        this.motopower = motopower;
        this.temperature = temperature;
        this.totalkm = totalkm;
        this.mode = mode;
        this.commandFeedback1 = commandfeedback1;
        this.commandFeedback2 = commandFeedback2;
        this.commandFeedback3 = commandFeedback3;
        // The arrays are stored by reference, so the caller and every getter share the same
        // objects.
        this.faults1 = faults1;
        this.faults2 = faults2;
        this.faultsString = faultsString;

        // Each fault flag adds one character and a dash, so flags true,false end the line as
        // "1-0-]".
        String toLog = "dati aggiornati: soc [" +this.soc+"], slope [" +this.slope+"], bikespeed: [" +this.bikespeed+"]," +
                " partialKm [" +this.partialkm+"], firmwareVersion [" +this.firmwareVersion+"], motorpower [" +
                this.motopower+"], temperature: [" +this.temperature+"], totalkm: [" +this.totalkm+"], mode: [" +
                this.mode+"], command feedback: ["+ commandfeedback1+"/"+this.commandFeedback2+"/"+this.commandFeedback3+"], fault: [";
        for(int i = 0; i < faults1.length; i++) {
            toLog += "" + (faults1[i]?"1":"0") + "-";
        }
        for(int i = 0; i < faults2.length; i++) {
            toLog += "" + (faults2[i]?"1":"0") + "-";
        }
        toLog += "]";

        Log.d("DATA_MODEL", toLog);

        // setChanged() must come before notifyObservers(), otherwise Observable skips the
        // notification.
        someDataArrived = true;

        //voglio avvisare gli observer, ma ho cambiato stato quindi devo chiamare notifyObservers()
        setChanged();

        // notifico gli observer
        this.notifyObservers();
    }

    public int getSoc() {
        return soc;
    }

    public float getSlope() {
        return slope;
    }

    public float getBikespeed() {
        return bikespeed;
    }

    public float getPartialkm() {
        return partialkm;
    }

    public float getFirmwareVersion() {
        return firmwareVersion;
    }

    public int getMotopower() {
        return motopower;
    }

    public int getTemperature() {
        return temperature;
    }

    public float getTotalkm() {
        return totalkm;
    }

    public int getMode() {
        return mode;
    }

    public int getCommandfeedback1() {
        return commandFeedback1;
    }

    public int getCommandFeedback2() {
        return commandFeedback2;
    }

    public int getCommandFeedback3() {
        return commandFeedback3;
    }

    /**
     * This returns the stored array itself, so a change made through it is seen by every other
     * reader.
     */
    public boolean[] getFaults1() {
        return faults1;
    }

    public boolean[] getFaults2() {
        return faults2;
    }

    public String getFaultsString() {
        return faultsString;
    }




}
