/*
 * Starts other apps for URIs after asking LormeRioUrlPolicy. openExternalUri opens anything not
 * BLOCKED as a browsable ACTION_VIEW, while openSystemUri accepts only SYSTEM_INTENT URIs and
 * rebuilds intent: links without an explicit target. Both hand the intent to start, whose boolean
 * tells the caller whether an activity took it.
 */
package com.lormerio.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import java.net.URI;
import java.net.URISyntaxException;

/** 把 URI 交给其他应用打开；策略拒绝或无应用可接收时返回 false。 */
public final class LormeRioExternalNavigator {

    private final Activity activity;
    private final LormeRioUrlPolicy urlPolicy;

    public LormeRioExternalNavigator(Activity activity, LormeRioUrlPolicy urlPolicy) {
        if (activity == null || urlPolicy == null) {
            throw new IllegalArgumentException("外部导航依赖不能为空");
        }
        this.activity = activity;
        this.urlPolicy = urlPolicy;
    }

    /** 以可浏览的 ACTION_VIEW 打开策略允许的网页 URI。 */
    public boolean openExternalUri(URI uri) {
        if (uri == null || urlPolicy.evaluate(uri.toString()).getAction() == LormeRioUrlPolicy.Action.BLOCKED) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri.toString()));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        return start(intent);
    }

    /** 打开策略交给系统的 URI；intent: URI 不得指定组件或 selector。 */
    public boolean openSystemUri(URI uri) {
        if (uri == null || urlPolicy.evaluate(uri.toString()).getAction() != LormeRioUrlPolicy.Action.SYSTEM_INTENT) {
            return false;
        }
        Intent intent;
        if ("intent".equalsIgnoreCase(uri.getScheme())) {
            try {
                intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
            } catch (URISyntaxException ignored) {
                // A link that fails to parse counts as a refusal and starts nothing.
                return false;
            }
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            // Clearing both means the link cannot name an exact activity, directly or through its
            // selector; the package is kept.
            intent.setComponent(null);
            intent.setSelector(null);
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri.toString()));
        }
        return start(intent);
    }

    /**
     * Only ActivityNotFoundException becomes false; any other exception from startActivity reaches
     * the caller.
     */
    private boolean start(Intent intent) {
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException ignored) {
            return false;
        }
    }
}
