/*
 * Holds a fixed table of 40 image slots, each filled up front, and forwards load and draw to a
 * slot by index, ignoring index -1.
 */
import javax.microedition.lcdui.Graphics;

class imageObjects {

	imageObject[] images = new imageObject[40];

	public imageObjects() {
		for(int i=0;i<40;i++) images[i] = new imageObject();
	}
	public void load(int i, int name, int type) {
		if(i==-1) return;
		images[i].load(type,name);
	}
	public void draw(Graphics gr, int i, int x, int y, int frame){
		if(i==-1) return;
		images[i].draw(gr,x,y,frame);
	}
}
