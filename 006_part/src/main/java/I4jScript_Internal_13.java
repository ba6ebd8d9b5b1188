/*
 * Reports whether the executeLauncherAction variable is true and the installer runs interactively.
 */
import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_13 extends Script {
	private boolean eval(InstallerContext context, InstallAction action) throws Exception {

		if (!context.getBooleanVariable("executeLauncherAction") || context.isUnattended()) {
			return false;
		}

		return true;

	}


	protected Object evaluate(Object[] args) throws Exception {
		// Expects the context at args[0] and the action at args[1]; the boolean is wrapped since
		// evaluate returns Object.
		return PrimitiveWrapper.wrap(eval((InstallerContext) args[0], (InstallAction) args[1]));
	}
}
