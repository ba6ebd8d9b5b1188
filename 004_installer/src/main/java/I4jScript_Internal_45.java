import com.install4j.api.context.InstallerContext;
import com.install4j.api.screens.InstallerScreen;

public class I4jScript_Internal_45 extends com.install4j.runtime.installer.helper.Script {
  /**
   * Returns whether the component is activated or not.
   *
   * @param context   the current context
   * @param component The component
   * @return true if the component should be activated, false otherwise.
   */
  private boolean eval(InstallerContext context, InstallerScreen component) throws Exception {
    // Same Linux-only condition as the other Linux screen script; true on Linux, false elsewhere.
    return (com.install4j.api.Util.isLinux());

  }

  protected Object evaluate(Object[] args) throws Exception {
    return com.install4j.runtime.util.PrimitiveWrapper.wrap(eval((InstallerContext)args[0], (InstallerScreen)args[1]));
  }
}
