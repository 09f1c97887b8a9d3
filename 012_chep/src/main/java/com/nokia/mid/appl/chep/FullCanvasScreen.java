/*
 * Full-screen canvas that passes key presses, painting and show or hide events to the midlet,
 * picking the handler from the midlet's current screen; screens other than the splash and puzzle
 * screens get no key or paint handling here.
 */
package com.nokia.mid.appl.chep;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public class FullCanvasScreen extends FullCanvas 
{
    private ChessPuzzleMidlet midlet;
	
	public FullCanvasScreen(ChessPuzzleMidlet m) 
	{
		this.midlet = m;
	}
	
    protected void keyPressed(int keyCode) 
    {
		if (midlet.m_CurrentScreen == midlet.SPLASH_SCR) 
		{
		    midlet.DismissSplash();
		} 
		else  if (midlet.m_CurrentScreen == midlet.PUZZLE_SCR) 		
		{			
		    midlet.PuzzleKeyPressed(keyCode);	
		}
    }

    protected void paint(Graphics g) 
    {
		if (midlet.m_CurrentScreen == midlet.SPLASH_SCR) 		
		{
	    	midlet.PaintSplashScr(g);			
		} 
		else if (midlet.m_CurrentScreen == midlet.PUZZLE_SCR)		
		{
		    midlet.PaintPuzzleScr(g);
		}
    }

	// Start the puzzle game when shown
    protected void showNotify() 
    {
		if (midlet.m_CurrentScreen == midlet.PUZZLE_SCR) 		
		{
		    midlet.StartPuzzleGame();
		}
    }

	// Pause the puzzle game when hidden
    protected void hideNotify() 
    {
		// The last screen is checked as well, since the current screen may already have moved off
		// the puzzle screen when the canvas is hidden.
		if ((midlet.m_LastScreen == midlet.PUZZLE_SCR)			
	    	|| (midlet.m_CurrentScreen == midlet.PUZZLE_SCR))		
		{
	    	midlet.PausePuzzleGame();
		}	
    }

}
