/*
 * Holds named lists of favourite commands together with a flag that switches the favourites
 * feature on, and renders both as text in toString. getFavoriteCommands returns null both when no
 * map has been set and when the key is absent, so callers cannot tell these two cases apart.
 */
package com.lorrarix.sdk.bean;

import java.util.Arrays;
import java.util.Map;

public class CallToolParam {
    private Map<String, String[]> favoriteCommands;
    private boolean enableFavorite;

    /**
     * The Boolean argument is unboxed into a primitive field, so passing null throws
     * NullPointerException; setEnableFavorite behaves the same way.
     */
    public CallToolParam(Map<String, String[]> favoriteCommands, Boolean enableFavorite) {
        this.favoriteCommands = favoriteCommands;
        this.enableFavorite = enableFavorite;
    }

    public String[] getFavoriteCommands(String key) {
        if (null == favoriteCommands)
            return null;
        return favoriteCommands.get(key);
    }

    public void setFavoriteCommands(Map<String, String[]> favoriteCommands) {
        this.favoriteCommands = favoriteCommands;
    }

    public boolean getEnableFavorite() {
        return enableFavorite;
    }

    public void setEnableFavorite(Boolean enableFavorite) {
        this.enableFavorite = enableFavorite;
    }


    @Override
    public String toString() {
        // Example: a map {call=[a, b]} with the flag on gives
        // "CallToolParam{favoriteCommands=[call=[a, b]], enableFavorite=true}", while a null or
        // empty map gives "favoriteCommands=[]".
        StringBuilder builder = new StringBuilder();
        builder.append("CallToolParam{");
        builder.append("favoriteCommands=[");
        if (favoriteCommands != null && !favoriteCommands.isEmpty()) {
            for (Map.Entry<String, String[]> entry : favoriteCommands.entrySet()) {
                builder.append(entry.getKey());
                builder.append("=");
                builder.append(Arrays.asList(entry.getValue()));
                builder.append(", ");
            }
            // 去掉最后多余的 ", "
            builder.delete(builder.length() - 2, builder.length());
        }
        builder.append("], ");
        builder.append("enableFavorite=").append(enableFavorite);
        builder.append("}");
        return builder.toString();
    }

}
