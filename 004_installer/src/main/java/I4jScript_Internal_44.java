import com.install4j.api.context.InstallerContext;
import com.install4j.api.screens.InstallerScreen;

public class I4jScript_Internal_44 extends com.install4j.runtime.installer.helper.Script {
  /**
   * Returns whether the component is activated or not.
   *
   * @param context   the current context
   * @param component The component
   * @return true if the component should be activated, false otherwise.
   */
  private boolean eval(InstallerContext context, InstallerScreen component) throws Exception {
    return (com.install4j.api.Util.isWindows());

  }

  /**
   * args[0] is cast to the context and args[1] to the screen; another order or type throws
   * ClassCastException.
   */
  protected Object evaluate(Object[] args) throws Exception {
    return com.install4j.runtime.util.PrimitiveWrapper.wrap(eval((InstallerContext)args[0], (InstallerScreen)args[1]));
  }
}
