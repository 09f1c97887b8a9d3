package fenlevio;

/**
 * Sposta il cursore alla cella vicina, saltando le celle nere. x e y sono in pixel, delta_x e
 * delta_y le celle scorse; la vista scorre quando il cursore esce dallo schermo e resta dentro
 * la griglia. Ogni metodo restituisce {pixel, delta}.
 */
public class Movimento {

    public static int[] up(String[][] griglia, int delta_x, int delta_y, int x, int y, int dim_x, int dim_y, int num_righeCruc) {
        int col = x / dim_x + delta_x;
        int riga = y / dim_y + delta_y - 1;
        while (riga >= 0 && griglia[col][riga].equals("#")) {
            riga--;
        }
        if (riga < 0) {
            return new int[]{y, delta_y};
        }
        return sposta(riga, delta_y, dim_y, num_righeCruc);
    }

    public static int[] down(String[][] griglia, int delta_x, int delta_y, int x, int y, int dim_x, int dim_y, int num_righeCruc, int num_righeSchermo) {
        int col = x / dim_x + delta_x;
        int riga = y / dim_y + delta_y + 1;
        while (riga < num_righeCruc && griglia[col][riga].equals("#")) {
            riga++;
        }
        if (riga >= num_righeCruc) {
            return new int[]{y, delta_y};
        }
        return sposta(riga, delta_y, dim_y, num_righeSchermo);
    }

    public static int[] left(String[][] griglia, int delta_x, int delta_y, int x, int y, int dim_x, int dim_y, int num_colonneCruc) {
        int riga = y / dim_y + delta_y;
        int col = x / dim_x + delta_x - 1;
        while (col >= 0 && griglia[col][riga].equals("#")) {
            col--;
        }
        if (col < 0) {
            return new int[]{x, delta_x};
        }
        return sposta(col, delta_x, dim_x, num_colonneCruc);
    }

    public static int[] right(String[][] griglia, int delta_x, int delta_y, int x, int y, int dim_x, int dim_y, int num_colonneCruc, int num_colonneSchermo) {
        int riga = y / dim_y + delta_y;
        int col = x / dim_x + delta_x + 1;
        while (col < num_colonneCruc && griglia[col][riga].equals("#")) {
            col++;
        }
        if (col >= num_colonneCruc) {
            return new int[]{x, delta_x};
        }
        return sposta(col, delta_x, dim_x, num_colonneSchermo);
    }

    /**
     * Porta la cella nella vista: scorre se la cella è prima della prima cella visibile o dopo
     * l'ultima
     */
    private static int[] sposta(int cella, int delta, int dim, int visibili) {
        if (cella < delta) {
            delta = cella;
        }
        if (cella >= delta + visibili) {
            delta = cella - visibili + 1;
        }
        return new int[]{(cella - delta) * dim, delta};
    }
}
