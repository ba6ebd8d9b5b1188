/*
 * Stand-in for com.install4j.runtime.installer.helper.Script, part of the installer host
 * (install4j) that no registry serves: the base of the condition scripts the host evaluates.
 */
package com.install4j.runtime.installer.helper;

public abstract class Script {

    /**
     * @param args the host's context, then the screen or action the script belongs to
     */
    protected abstract Object evaluate(Object[] args) throws Exception;
}
