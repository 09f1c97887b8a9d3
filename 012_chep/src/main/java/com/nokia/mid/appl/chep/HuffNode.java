/*
 * One decoding table entry: a bit pattern, the piece value it yields, and a weight.
 */
package com.nokia.mid.appl.chep;

public class HuffNode {
	
    public int m_weight;
    public char m_code;
    public int m_value;
	
	public HuffNode ( int weight, char code, int value ) {
		
		m_weight = weight;
		m_code = code;
		m_value = value;
	}
}
