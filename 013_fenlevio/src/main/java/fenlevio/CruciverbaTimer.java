package fenlevio;

import java.util.TimerTask;

/**
 * Classe TimerTask che richiama il metodo 'cambiaSchermata'
 * di una Schermata oppure il metodo 'cambiaIcona' di una SchermataVittoria.
 */
public class CruciverbaTimer extends TimerTask
{
	Schermata schermata;
	SchermataVittoria schermataVittoria;
	
	//Serve per differenziare la Schermata dalla SchermataVittoria

	//0 = irrilevante; 1 = SCHERMATA (richiama cambiaSchermata() di Schermata); 2 = SCHERMATAVITTORIA (richiama cambiaIcona() di SchermataVittoria)
	int modalita = 0;
	
	//Costruttore in caso di Schermata
	public CruciverbaTimer(Schermata schermata)
	{
		this.schermata = schermata;
		modalita = 1; //specifica che viene costruito un Timer per una Schermata Generica.
	}
	
	//Costruttore in caso di SchermataVittoria
	public CruciverbaTimer(SchermataVittoria schermataVittoria)
	{
		this.schermataVittoria = schermataVittoria;
		modalita = 2; //specifica che viene costruito per una SchermataVittoria
	}
	
	public void run()
	{
		//se modalità SCHERMATA
		if(modalita == 1)
		{
			schermata.cambiaSchermata();
		}
		else //proseguo.. modalità SCHERMATAVITTORIA
		{
			schermataVittoria.cambiaIcona();
		}
	}
}
