package fenlevio;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Lo schema corrente, letto da un file di testo UTF-8: prima le righe della soluzione (una lettera
 * maiuscola per cella, "#" per le celle nere), poi una riga vuota, poi una definizione per riga,
 * "colonna,riga-testo" per l'orizzontale o "colonna,riga|testo" per la verticale. Le celle che
 * hanno una definizione sono le celle "$" della griglia.
 */
public class Schema {

    static int num_colonne;
    static int num_righe;
    //lo schema in gioco, l'ultimo costruito: Scrittura e DefinizioniForm lo leggono
    static Schema corrente;
    private String nomeSchema = "/Schema";
    private Hashtable definizioni = new Hashtable();
    //chiavi delle definizioni nell'ordine del file
    Vector chiavi = new Vector();

    public String getSchema() {
        return nomeSchema;
    }

    public void setSchema(String schema) {
        nomeSchema = schema;
    }

    /**
     * Restituisce una griglia vuota dello schema corrente e ne carica le definizioni
     */
    public String[][] costruisci() {
        corrente = this;
        String[][] griglia = soluzione();
        caricaDef();
        for (int r = 0; r < num_righe; r++) {
            for (int c = 0; c < num_colonne; c++) {
                if (griglia[c][r].equals("#") == false) {
                    if (definizioni.containsKey(c + "," + r + "-") || definizioni.containsKey(c + "," + r + "|")) {
                        griglia[c][r] = "$";
                    } else {
                        griglia[c][r] = "";
                    }
                }
            }
        }
        return griglia;
    }

    public String retDef(String chiave) {
        return (String) definizioni.get(chiave);
    }

    /**
     * La soluzione [colonna][riga] in maiuscolo, "#" per le celle nere
     */
    public String[][] soluzione() {
        Vector righe = leggi();
        num_righe = righe.indexOf("");
        num_colonne = ((String) righe.elementAt(0)).length();
        String[][] soluzione = new String[num_colonne][num_righe];
        for (int r = 0; r < num_righe; r++) {
            String riga = (String) righe.elementAt(r);
            for (int c = 0; c < num_colonne; c++) {
                soluzione[c][r] = riga.substring(c, c + 1);
            }
        }
        return soluzione;
    }

    public void caricaDef() {
        definizioni.clear();
        chiavi.removeAllElements();
        Vector righe = leggi();
        for (int i = righe.indexOf("") + 1; i < righe.size(); i++) {
            String riga = (String) righe.elementAt(i);
            if (riga.length() > 0) {
                //la chiave finisce col primo "-" o "|"
                int fine = 0;
                while (riga.charAt(fine) != '-' && riga.charAt(fine) != '|') {
                    fine++;
                }
                String chiave = riga.substring(0, fine + 1);
                definizioni.put(chiave, riga.substring(fine + 1));
                chiavi.addElement(chiave);
            }
        }
    }

    private Vector leggi() {
        Vector righe = new Vector();
        StringBuffer riga = new StringBuffer();
        try {
            InputStreamReader in = new InputStreamReader(getClass().getResourceAsStream(nomeSchema), "UTF-8");
            int car;
            while ((car = in.read()) != -1) {
                if (car == '\n') {
                    righe.addElement(riga.toString());
                    riga.setLength(0);
                } else if (car != '\r') {
                    riga.append((char) car);
                }
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        righe.addElement(riga.toString());
        return righe;
    }
}
