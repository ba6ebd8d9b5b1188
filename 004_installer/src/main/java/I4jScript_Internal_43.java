import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;

import java.util.Arrays;
import java.util.List;

public class I4jScript_Internal_43 extends com.install4j.runtime.installer.helper.Script {
  /**
   * Returns whether the action is activated or not.
   *
   * @param context   the current context
   * @param component The action
   * @return true if the action should be activated, false otherwise.
   */
  private boolean eval(InstallerContext context, InstallAction component) throws Exception {
    List l = Arrays.asList(new String[]{"i386", "x86"});
    boolean rc = l.contains(System.getProperty("os.arch"));
    // Negated membership test: true whenever os.arch is not exactly "i386" or "x86", including
    // when the property is unset (null).
    return  rc != true;
  }

  protected Object evaluate(Object[] args) throws Exception {
    return com.install4j.runtime.util.PrimitiveWrapper.wrap(eval((InstallerContext)args[0], (InstallAction)args[1]));
  }
}
