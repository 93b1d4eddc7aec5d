// Stand-in for Minecraft's chat text (Minecraft is not served by any registry): a literal with a
// style and appended parts.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

public class MutableComponent implements Component {
    private final String text;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String text) {
        this.text = text;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent withStyle(UnaryOperator<Style> change) {
        style = change.apply(style);
        return this;
    }

    @Override
    public String getString() {
        StringBuilder result = new StringBuilder(text);
        siblings.forEach(sibling -> result.append(sibling.getString()));
        return result.toString();
    }

    /**
     * The text as chat shows it, each clickable part followed by the command it runs.
     */
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder(text);
        siblings.forEach(result::append);
        ClickEvent click = style.getClickEvent();
        if (click != null) {
            result.append(" <").append(click.getValue()).append('>');
        }
        return result.toString();
    }
}
