package fenlevio;

import javax.microedition.lcdui.Canvas;

/**
 * Scrittura a pressioni ripetute con i tasti da 2 a 9 nella cella del cursore; il tasto 1 non ha
 * lettere
 */
public class Scrittura {

    //posizione nel gruppo di lettere del tasto, azzerata dal canvas quando ci si sposta
    static int indexCar = 0;
    private static int ultimoTasto = 0;
    private static final String[] LETTERE = {"ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ"};

    public static String[][] scrivi(String[][] griglia, int keyCode, int dim_x, int dim_y, int delta_x, int delta_y, int x, int y, CruciverbaCanvas canvas) {
        int col = x / dim_x + delta_x;
        int riga = y / dim_y + delta_y;
        String cella = griglia[col][riga];
        if (keyCode < Canvas.KEY_NUM2 || keyCode > Canvas.KEY_NUM9 || cella.equals("#")) {
            return griglia;
        }
        //un tasto diverso ricomincia dalla prima lettera del suo gruppo
        if (keyCode != ultimoTasto) {
            indexCar = 0;
        }
        ultimoTasto = keyCode;
        String gruppo = LETTERE[keyCode - Canvas.KEY_NUM2];
        int i = indexCar % gruppo.length();
        String lettera = gruppo.substring(i, i + 1);
        indexCar++;
        //le celle con definizione restano maiuscole, le altre sono minuscole
        if (cella.equals("$") || (cella.equals(cella.toUpperCase()) && !cella.equals(""))) {
            griglia[col][riga] = lettera;
        } else {
            griglia[col][riga] = lettera.toLowerCase();
        }

        //schema completo e giusto?
        String[][] soluzione = Schema.corrente.soluzione();
        boolean risolto = true;
        for (int c = 0; c < soluzione.length; c++) {
            for (int r = 0; r < soluzione[c].length; r++) {
                if (griglia[c][r].toUpperCase().equals(soluzione[c][r]) == false) {
                    risolto = false;
                }
            }
        }
        canvas.setRisolto(risolto);
        return griglia;
    }
}
