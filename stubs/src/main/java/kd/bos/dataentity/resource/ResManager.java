// Stand-in for the platform's resource manager: gives the text passed, the default language.
package kd.bos.dataentity.resource;

public final class ResManager {

    private ResManager() {
    }

    public static String loadKDString(String text, String resId, String module) {
        return text;
    }
}
