/*
 * Panel with lower and upper number fields on either side of an "and" label. The fields stretch
 * while the label keeps its width, and each getter returns null for an empty field or otherwise
 * the parsed Double.
 */
package com.nordedex.iseek.gui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
    * A range selector
    */

public class DoubleRange extends JPanel
    {
    private JTextField lower,upper;
    public DoubleRange()
        {
        GridBagConstraints gbc;
        setLayout( new GridBagLayout() );
        gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 1;
        gbc.weighty = 1;
        gbc.insets = new Insets( 0 , 2 , 0 , 2 );
        lower = new JTextField();
        lower.setDocument( RestrictedTextFieldDocuments.createDoubleOnlyDocument() );
        upper = new JTextField();
        upper.setDocument( RestrictedTextFieldDocuments.createDoubleOnlyDocument() );
        add( lower , gbc );
        gbc.weightx = 0;
        add( new JLabel( "and" ) , gbc );
        gbc.weightx = 1;
        add( upper , gbc );
        setOpaque( false );
        }
    /**
     * new Double throws NumberFormatException if the text doesn't parse as a double.
     */
    public final Double getLower() {
        if(lower.getText().equals(""))return null;
        return new Double(lower.getText());
    }
    public final Double getUpper() {
        if(upper.getText().equals(""))return null;
        return new Double(upper.getText());
    }
    }
