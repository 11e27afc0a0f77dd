package sb.exim;

/**
 * Maps the book XML of SEF version 12, whose elements are those of version 13 (same DTD).
 */
public class ImportMapper12 extends ImportMapper13 {
}
