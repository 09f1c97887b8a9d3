/*
 * Pairs one stored score value with its date text.
 */
package com.nokia.mid.appl.chep;

public class HighScores {

    public int m_playerTime;
    public String m_playDate;


    public HighScores(int t, String s) {
        m_playerTime = t;
        m_playDate = s;
    }
}
