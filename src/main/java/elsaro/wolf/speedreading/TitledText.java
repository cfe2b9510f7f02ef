/*
 * Pairs a name with a text value, alongside a BookMode reference.
 */
package elsaro.wolf.speedreading;

class TitledText {
	final BookMode bookMode;
	String name;
	String value;

	TitledText(BookMode bookMode, String name, String value) {
		this.bookMode = bookMode;
		this.name = name;
		this.value = value;
	}
}
