/*
 * Runs one renderer.render call on its own thread, sets finished to true once that call returns,
 * and then calls plot.repaint(). cancel forwards to the renderer, and the renderers shown here
 * stop at their next column or diagonal check.
 */
package com.nordedex.plugins.dotplot;

import java.awt.Graphics2D;

public class DotplotRenderThread extends Thread {
    public DotplotRenderer renderer;
    public Dotplot plot;
    public RenderOptions options;
    public Graphics2D graphics;
    public boolean finished = false;

    public DotplotRenderThread(DotplotRenderer renderer,Dotplot plot,RenderOptions options,Graphics2D g){
        this.renderer = renderer;
        this.plot = plot;
        this.options = options;
        graphics = g;
    }

    @Override
    public void run() {
        renderer.render(plot, options, graphics);
        finished = true;
        plot.repaint();
    }

    public final void cancel(){
        renderer.cancel();
    }

}
