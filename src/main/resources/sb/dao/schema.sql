-- Rows a new database starts with; sb.util.db.HibernateUtil runs this file once the tables exist.
-- LayoutsManager.updateLayoutsFromFile reads it again to refresh the standard layouts: it takes
-- every INSERT line together with the VALUES line after it, so each row keeps that two-line form,
-- and rows already there (same key) are skipped.
-- Sizes and margins are in inches.

INSERT INTO system_parameter (name, param_value)
VALUES ('do_not_show_again_flags', '0');

INSERT INTO locale (locale_id, country, language, font_name, font_size, name)
VALUES (1, 'US', 'en', 'TimesNewRoman', 12, 'English');

INSERT INTO layout (layout_id, book_size_label, type, binding, width, height, metric, default_top_margin, default_left_margin, default_bottom_margin, default_right_margin)
VALUES (1, 'Letter', 'STANDARD', 'SADDLE', 8.5, 11.0, FALSE, 0.5, 0.5, 0.5, 0.5);
INSERT INTO layout (layout_id, book_size_label, type, binding, width, height, metric, default_top_margin, default_left_margin, default_bottom_margin, default_right_margin)
VALUES (2, 'Booklet', 'STANDARD', 'SADDLE', 5.5, 8.5, FALSE, 0.5, 0.5, 0.5, 0.5);
INSERT INTO layout (layout_id, book_size_label, type, binding, width, height, metric, default_top_margin, default_left_margin, default_bottom_margin, default_right_margin)
VALUES (3, 'Legal', 'STANDARD', 'SADDLE', 8.5, 14.0, FALSE, 0.5, 0.5, 0.5, 0.5);
INSERT INTO layout (layout_id, book_size_label, type, binding, width, height, metric, default_top_margin, default_left_margin, default_bottom_margin, default_right_margin)
VALUES (4, 'A4', 'STANDARD', 'SADDLE', 8.27, 11.69, TRUE, 0.5, 0.5, 0.5, 0.5);
INSERT INTO layout (layout_id, book_size_label, type, binding, width, height, metric, default_top_margin, default_left_margin, default_bottom_margin, default_right_margin)
VALUES (5, 'A5', 'STANDARD', 'SADDLE', 5.83, 8.27, TRUE, 0.5, 0.5, 0.5, 0.5);
INSERT INTO layout (layout_id, book_size_label, type, binding, width, height, metric, default_top_margin, default_left_margin, default_bottom_margin, default_right_margin)
VALUES (6, 'Letter', 'CUSTOM', 'PERFECT', 8.5, 11.0, FALSE, 0.5, 0.5, 0.5, 0.5);
INSERT INTO layout (layout_id, book_size_label, type, binding, width, height, metric, default_top_margin, default_left_margin, default_bottom_margin, default_right_margin)
VALUES (7, 'Booklet', 'CUSTOM', 'PERFECT', 5.5, 8.5, FALSE, 0.5, 0.5, 0.5, 0.5);
INSERT INTO layout (layout_id, book_size_label, type, binding, width, height, metric, default_top_margin, default_left_margin, default_bottom_margin, default_right_margin)
VALUES (8, 'A4', 'CUSTOM', 'PERFECT', 8.27, 11.69, TRUE, 0.5, 0.5, 0.5, 0.5);
INSERT INTO layout (layout_id, book_size_label, type, binding, width, height, metric, default_top_margin, default_left_margin, default_bottom_margin, default_right_margin)
VALUES (9, 'A5', 'CUSTOM', 'PERFECT', 5.83, 8.27, TRUE, 0.5, 0.5, 0.5, 0.5);
