// Stand-in for Minecraft's text component: plain literal text, formatting codes kept as written.
package net.minecraft.network.chat;

public final class Component {
    private final String text;

    private Component(String text) {
        this.text = text;
    }

    /** literal. */
    public static Component m_237113_(String text) {
        return new Component(text);
    }

    public String getString() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }

    public static final class Serializer {
        private Serializer() {
        }

        /** toJson. */
        public static String m_130703_(Component component) {
            StringBuilder json = new StringBuilder("{\"text\":\"");
            for (char c : component.text.toCharArray()) {
                switch (c) {
                    case '"' -> json.append("\\\"");
                    case '\\' -> json.append("\\\\");
                    case '\n' -> json.append("\\n");
                    default -> json.append(c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
                }
            }
            return json.append("\"}").toString();
        }

        /** fromJson, for text written by toJson. */
        public static Component fromJson(String json) {
            // Reads only the text between the first :" and the last quote; Minecraft parses any
            // JSON component, with styles and children.
            String body = json.substring(json.indexOf(":\"") + 2, json.lastIndexOf('"'));
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < body.length(); i++) {
                char c = body.charAt(i);
                if (c != '\\') {
                    text.append(c);
                    continue;
                }
                char escaped = body.charAt(++i);
                if (escaped == 'u') {
                    text.append((char) Integer.parseInt(body.substring(i + 1, i + 5), 16));
                    i += 4;
                } else {
                    text.append(escaped == 'n' ? '\n' : escaped);
                }
            }
            return new Component(text.toString());
        }
    }
}
