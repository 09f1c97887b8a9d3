/*
 * Draws timed screen transitions: out pushes four coloured bars apart, and the two in methods
 * slide bars back in from alternating sides and then write white text once the fade has finished.
 * Callers pass the current tick and the tick the fade began. Nothing is drawn before startTime,
 * and length, set in the constructor, fixes how many ticks the motion takes.
 */
import javax.microedition.lcdui.Graphics;

//Fader, lets the images easily fade in and out
class fader
{
	int timer = 0, w, h, length;
	int type = 0;

	int		y1 = 0;
	int		y2 = 0;
	int		y3 = 0;
	int		y4 = 0;

	public fader(int w, int h, long fps)
	{
		this.w = w;
		this.h = h+1;
		// Fade length in ticks. It divides the distance, so fps must be above 1.
		length = (int) fps -1;
		// The band offsets are quarters of h; a stored h of 128 gives 32, 64 and 96.
		y1 = 0;
		y2 = this.h/4;
		y3 = (this.h/4)*2;
		y4 = (this.h/4)*3;
	}
	
	public void setType(int type)
	{
		// Only types 0 and 1 are accepted from above, so larger values keep the current type;
		// negative values are stored, and out then draws no bars.
		if (type > 1)
		{
			return;
		}
		this.type = type;
	}
	
	public void out(Graphics g, int time, int startTime)
	{
		if (time < startTime)
		{
		}
		else if (time > startTime+length)
		{
		}
		else
		{
			int dist;
			// The bars move 0 to w over length ticks: w 128 and length 9 give 42 after 3 ticks.
			dist = ((time-startTime)*w)/length;
			
			// The red channel is capped at 128 for wide screens, because dist reaches w by the
			// last tick.
			if (dist > 128)
			{
				g.setColor(128*256*256);
			}
			else
			{
				g.setColor(dist*256*256);
			}
			if (type == 0)
			{
				// Alternate bands slide left and right by dist, so at dist w all four are off
				// screen.
				g.fillRect(-dist, 0, w, h/4);
				g.fillRect( dist, y2, w, h/4);
				g.fillRect(-dist, y3, w, h/4);
				g.fillRect( dist, y4, w, h/4);
			}
			else if (type == 1)
			{
				// The top half moves up, the bottom half moves down, and the left and right halves
				// slide apart.
				g.fillRect(0, 0-dist, w, h/2);
				g.fillRect(0, y3+dist, w, h/2);
				g.fillRect(0-dist, 0, w/2, h);
				g.fillRect((w/2)+dist, 0, w/2, h);
			}
		}
	}

	public void in(Graphics g, int time, int startTime)
	{
		if (time < startTime)
		{
		}
		else
		{
			int dist;
			if (time > startTime+length)
			{
				// After the fade, dist stays at w.
				dist = w;
			}
			else
			{
				dist = ((time-startTime)*w)/length;
			}
			// Red drops as the bars close in and is black at dist w.
			g.setColor((128-(dist*128)/w)*256*256);
			// The bands meet at x 0 when dist reaches w.
			g.fillRect(-w+dist, 0, w, h/4);
			g.fillRect( w-dist, y2, w, h/4);
			g.fillRect(-w+dist, y3, w, h/4);
			g.fillRect( w-dist, y4, w, h/4);

			if (time >= startTime+length)
			{
			     	g.setColor(0xFF+0xFF*256+0xFF*256*256);
				g.drawString("Loading...", w/2, h/2-8, g.TOP | g.HCENTER);
			}
		}
	}

	/**
	 * Once the fade ends, levelLoaded picks the stage message for levels 1 to 4; any other level
	 * draws no text.
	 */
	public void in(Graphics g, int time, int startTime, boolean levelLoaded, int currentLevel)
	{
		if (time < startTime)
		{
		}
		else
		{
			int dist;
			if (time > startTime+length)
			{
				dist = w;
			}
			else
			{
				dist = ((time-startTime)*w)/length;
			}
			g.setColor((128-(dist*128)/w)*256*256);
			g.fillRect(-w+dist, 0, w, h/4);
			g.fillRect( w-dist, y2, w, h/4);
			g.fillRect(-w+dist, y3, w, h/4);
			g.fillRect( w-dist, y4, w, h/4);

			if (time >= startTime+length)
			{
				if (levelLoaded)
				{
			     		g.setColor(0xFF+0xFF*256+0xFF*256*256);
					if (currentLevel == 1)
					{
						g.drawString("-Stage 1 Complete-", w/2, h/2-16, g.TOP | g.HCENTER);
						g.drawString("Descending to Earth", w/2, h/2+10, g.TOP | g.HCENTER);
					}
					else if (currentLevel == 2)
					{
						g.drawString("-Stage 2 Complete-", w/2, h/2-16, g.TOP | g.HCENTER);
						g.drawString("Entering Complex", w/2, h/2+10, g.TOP | g.HCENTER);
					}
					else if (currentLevel == 3)
					{
						g.drawString("-Stage 3 Complete-", w/2, h/2-16, g.TOP | g.HCENTER);
						g.drawString("Traversing Cave", w/2, h/2+10, g.TOP | g.HCENTER);
					}
					else if (currentLevel == 4)
					{
						// The final message is laid out from the top in 10-pixel steps rather than
						// around the centre.
						g.drawString("Congratulations!", w/2, 2, g.TOP | g.HCENTER);
						g.drawString("Black Cross was", w/2, 12, g.TOP | g.HCENTER);
						g.drawString("rescued by you!", w/2, 22, g.TOP | g.HCENTER);
						g.drawString("He can now stand", w/2, 32, g.TOP | g.HCENTER);
						g.drawString("to defend the earth.", w/2, 42, g.TOP | g.HCENTER);
					}
				}
				else
				{
			     		g.setColor(0xFF+0xFF*256+0xFF*256*256);
					g.drawString("Loading...", w/2, h/2-8, g.TOP | g.HCENTER);
				}
			}
		}
	}
}
