/*
 * Modal dialog for picking a calendar day from month and year combo boxes and a 7 by 7 grid of
 * labels. promptDate loads a date into the combos, whose item events run updateDays to lay out the
 * month, then marks the day and blocks in setVisible(true) until a button hides the dialog. Mouse
 * clicks and arrow keys move the selected label. The OK and Clear flags set in actionPerformed
 * decide whether promptDate returns the chosen date, null or the date it was given.
 */
package com.nordedex.iseek.gui;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

public class DateChooser extends JDialog implements ItemListener,MouseListener,FocusListener,KeyListener,ActionListener {

    private static final String[] monthNames = new String[] { "January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December" };
    private static final String[] dayNames = new String[] { "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat" };

    private static final Color headerColor = Color.black;
    private static final Color dayColor = Color.blue;
    private static final Color selectedColor = Color.white;
    private static final Color dayBackground = Color.blue;
    private static final Border emptyBorder = BorderFactory.createEmptyBorder( 1 , 1 , 1 , 1 );
    private static final Border focusBorder = BorderFactory.createLineBorder( Color.yellow , 1 );

    private GregorianCalendar calendar;
    private JLabel[][] days;
    private JPanel daysGrid;
    private JComboBox month;
    private JComboBox year;
    private JButton ok;
    private JButton cancel;
    private JButton clear;
    /**
     * Grid column of the month's first day, 0 for Sunday through 6 for Saturday; set by
     * updateDays.
     */
    private int offset;
    /**
     * Number of days in the shown month; arrow-key moves stay within it.
     */
    private int lastDay;
    /**
     * Label of the selected day, or null before any is chosen.
     */
    private JLabel day;

    /**
     * Set by actionPerformed; promptDate resets both flags before each showing.
     */
    private boolean okClicked;
    private boolean clearClicked = false;

    private void buildLayout( boolean clearable ) {
        calendar = new GregorianCalendar();
        // build combo boxes for month and year
        month = new JComboBox( monthNames );
        month.addItemListener( this );
        year = new JComboBox();
        // Combo index i holds year 1900+i, the mapping that updateDays and promptDate use.
        for( int i = 1900 ; i <= 2100 ; i++ ) {
            year.addItem( Integer.toString( i ) );
        }
        year.addItemListener( this );
        // create labels for grid
        days = new JLabel[7][7];
        // Row 0 holds weekday headers starting with Sunday, matching offset 0 for Sunday.
        for( int i = 0 ; i < 7 ; i++ ) {
            days[0][i] = new JLabel( dayNames[i] , JLabel.RIGHT );
            days[0][i].setForeground( headerColor );
        }
        // Rows 1 to 6 hold day cells. Six rows are needed because a 31-day month starting on
        // Saturday (offset 6) puts day 31 at index 36, which is row 36/7+1 = 6.
        for( int w = 1 ; w < 7 ; w++ ) {
            for( int d = 0 ; d < 7 ; d++ ) {
                days[w][d] = new JLabel( " " , JLabel.RIGHT );
                days[w][d].setForeground( dayColor );
                days[w][d].setBackground( dayBackground );
                days[w][d].setBorder( emptyBorder );
                days[w][d].addMouseListener( this );
            }
        }
        // buttons
        ok = new JButton( "OK" );
        ok.addActionListener( this );
        cancel = new JButton( "Cancel" );
        cancel.addActionListener( this );
        clear = new JButton( "Clear" );
        clear.addActionListener( this );
        // layout
        JPanel month_year = new JPanel();
        month_year.add( month );
        month_year.add( year );
        // Seven rows and columns with a 5-pixel horizontal gap; isFocusTraversable is overridden
        // so the panel can take focus and receive arrow keys.
        daysGrid = new JPanel( new GridLayout (7,7,5,0) ) {
            @Override
            public final boolean isFocusTraversable() {
                return true;
            }
        };
        daysGrid.addFocusListener( this );
        daysGrid.addKeyListener( this );
        for( int w = 0 ; w < 7 ; w++ ) {
            for( int d = 0 ; d < 7 ; d++ ) {
                daysGrid.add( days[w][d] );
            }
        }
        daysGrid.setBackground( Color.white );
        daysGrid.setBorder( BorderFactory.createLoweredBevelBorder() );
        JPanel grid = new JPanel();
        grid.add( daysGrid );
        JPanel buttons = new JPanel();
        buttons.add( ok );
        if(clearable) buttons.add( clear );
        buttons.add( cancel );
        Container content = getContentPane();
        content.add( "North" , month_year );
        content.add( "Center" , grid );
        content.add( "South" , buttons );
        pack();
        // center on screen
        Dimension ss = getToolkit().getScreenSize();
        Rectangle bounds = getBounds();
        // Example: a 1920x1080 screen and a 300x250 dialog put it at (810, 415).
        setLocation( (ss.width-bounds.width) / 2 , (ss.height-bounds.height) / 2 );
        // make sure we get keystrokes
        requestFocus();
        // lock size
        setResizable( false );
    }

    /**
     * Parses the selected label; returns -1 when nothing is selected or the label is blank.
     */
    private int getDayNumber() {
        if( day == null ) {
            return -1;
        }
        try {
            return Integer.parseInt( day.getText() );
        }
        catch( NumberFormatException e ) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Restores the old label's plain look, then highlights the new one and draws the yellow border
     * only while the grid has focus.
     */
    private void setSelectedLabel( JLabel label ) {
        if( day != null ) {
            day.setForeground( dayColor );
            day.setOpaque( false );
            day.setBorder( emptyBorder );
        }
        day = label;
        day.setForeground( selectedColor );
        day.setOpaque( true );
        if( daysGrid.hasFocus() ) {
            day.setBorder( focusBorder );
        }
    }

    /**
     * Maps a day number to its cell. Example: a month starting on Wednesday has offset 3, so day 1
     * goes to row 1, column 3, and day 5 reaches index 7, row 2, column 0.
     */
    private void selectDay( int day ) {
        setSelectedLabel( days[(day+offset-1)/7+1][(day+offset-1)%7]);
    }

    private void updateDays() {
        // Read before the grid is relabelled so the same day number can be selected again.
        int selectedDay = getDayNumber();
        // clean up
        for( int d = 0 ; d < 7 ; d++ ) {
            // Only rows 1, 5 and 6 can be partly blank; rows 2 to 4 are always fully overwritten
            // by the loop below, since every month has at least 28 days.
            days[1][d].setText( " " );
            days[5][d].setText( " " );
            days[6][d].setText( " " );
        }
        // set day
        calendar.set( GregorianCalendar.DAY_OF_MONTH , 1 );
        calendar.set( GregorianCalendar.MONTH , month.getSelectedIndex()+0 );
        calendar.set( GregorianCalendar.YEAR , year.getSelectedIndex()+1900 );
        offset = calendar.get( GregorianCalendar.DAY_OF_WEEK ) - 1;
        lastDay = calendar.getActualMaximum( GregorianCalendar.DAY_OF_MONTH );
        for( int d = 0 ; d < lastDay ; d++ ) {
            days[(d+offset)/7+1][(d+offset)%7].setText( String.valueOf( d + 1 ) );
        }
        // select previously selected day (or nearest matching)
        if( selectedDay != -1 ) {
            // A day past the new month's end is clamped; for example 31 becomes 30 when switching
            // to a 30-day month.
            if( selectedDay > lastDay ) {
                selectedDay = lastDay;
            }
            selectDay( selectedDay );
        }
    }

    /**
     * Any button hides the dialog, which ends the modal setVisible(true) call in promptDate;
     * Cancel leaves both flags as they were.
     */
    public final void actionPerformed( ActionEvent e ) {
        if( e.getSource() == clear ) {
            clearClicked = true;
        }
        if( e.getSource() == ok ) {
            okClicked = true;
        }
        setVisible( false );
    }

    /**
     * Re-applying the current label redraws it with or without the focus border, depending on
     * whether the grid has focus.
     */
    public final void focusGained( FocusEvent event ) {
        setSelectedLabel( day );
    }

    public final void focusLost( FocusEvent event ) {
        setSelectedLabel( day );
    }

    /**
     * Both combos fire this, so changing the month or the year lays out the grid again.
     */
    public final void itemStateChanged( ItemEvent event ) {
        updateDays();
    }

    /**
     * Moves the selection by one day or one week, staying within 1..lastDay. Example: with lastDay
     * 30, Down from day 24 is ignored because 24 > 23.
     */
    public final void keyPressed( KeyEvent event ) {
        int key = event.getKeyCode();
        int day = getDayNumber();
        switch( key ) {
            case KeyEvent.VK_LEFT:
                if( day > 1 ) {
                    selectDay( day - 1 );
                }
                break;
            case KeyEvent.VK_RIGHT:
                if( day < lastDay ) {
                    selectDay( day + 1 );
                }
                break;
            case KeyEvent.VK_UP:
                if( day > 7 ) {
                    selectDay( day - 7 );
                }
                break;
            case KeyEvent.VK_DOWN:
                if( day <= lastDay - 7 ) {
                    selectDay( day + 7 );
                }
                break;
        }
    }

    public final void keyReleased( KeyEvent event ) {}

    public final void keyTyped( KeyEvent event ) {}

    /**
     * Blank cells are ignored; focus then goes to the grid so the arrow keys work next.
     */
    public final void mouseClicked( MouseEvent event ) {
        JLabel label = (JLabel)event.getSource();
        if( ! label.getText().equals( " " ) ) {
            setSelectedLabel( label );
        }
        daysGrid.requestFocus();
    }

    public final void mouseEntered( MouseEvent event ) {}

    public final void mouseExited( MouseEvent event ) {}

    public final void mousePressed( MouseEvent event ) {}

    public final void mouseReleased( MouseEvent event ) {}

    public DateChooser( Dialog parent , String title , boolean clearable ) {
        // true makes the dialog modal, which promptDate relies on to block.
        super( parent , title , true );
        buildLayout(clearable);
    }

    public DateChooser( Frame parent , String title , boolean clearable ) {
        super( parent , title , true );
        buildLayout(clearable);
    }

    /**
     * Returns the picked date on OK, null on Clear, and otherwise the given date. A null argument
     * shows today and presets clearClicked, so closing without OK returns null.
     */
    public final Date promptDate( Date date ) {
        clearClicked = false;
        okClicked = false;
        if( date == null ) {
            date = new Date();
            clearClicked = true;
        }
        calendar.setTime( date );
        int d = calendar.get( GregorianCalendar.DAY_OF_MONTH );
        int m = calendar.get( GregorianCalendar.MONTH );
        int y = calendar.get( GregorianCalendar.YEAR );
        // Setting a combo to a new index fires itemStateChanged, which lays out the month before
        // selectDay picks the cell.
        year.setSelectedIndex( y - 1900 );
        month.setSelectedIndex( m - 0 );
        selectDay( d );
        setVisible( true );
        if( okClicked ) {
            // Builds the result from the grid and combos; the time of day stays that of the date
            // loaded above.
            calendar.set( GregorianCalendar.DAY_OF_MONTH , getDayNumber() );
            calendar.set( GregorianCalendar.MONTH , month.getSelectedIndex()+0 );
            calendar.set( GregorianCalendar.YEAR , year.getSelectedIndex()+1900 );
            return calendar.getTime();
        }
        else if( clearClicked ) {
            return null;
        }
        return date;
    }

    public final Date promptNewDate() {
        return promptDate( null );
    }
}
