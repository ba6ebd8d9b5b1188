import com.install4j.api.context.InstallerContext;
import com.install4j.api.screens.InstallerScreen;

public class I4jScript_Internal_41 extends com.install4j.runtime.installer.helper.Script {
  /**
   * Returns whether the component is activated or not.
   *
   * @param context   the current context
   * @param component The component
   * @return true if the component should be activated, false otherwise.
   */
  private boolean eval(InstallerContext context, InstallerScreen component) throws Exception {
    // True only on Linux, so the screen is shown on no other platform.
    return (com.install4j.api.Util.isLinux());

  }

  protected Object evaluate(Object[] args) throws Exception {
    // args[0] must be the InstallerContext and args[1] the screen; the boolean is boxed because
    // evaluate returns Object.
    return com.install4j.runtime.util.PrimitiveWrapper.wrap(eval((InstallerContext)args[0], (InstallerScreen)args[1]));
  }
}
