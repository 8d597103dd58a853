/*
 * Checks ViewModel's CREATE VIEW output for two and three sources, built from stub tables with
 * integer columns. Joins are made by the join helper, which compares the first column of each
 * source. The last test shows that a second join onto a source that is already joined is marked
 * ignored, leaving its left source as a separate FROM entry with warnings. Removing the first join
 * lifts the mark.
 */
package com.tellenia.dv.gui.admin.studio.ui.viewseditor.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tellenia.dv.gui.admin.backend.Schemas.Column;
import com.tellenia.dv.gui.admin.backend.Schemas.Table;
import com.tellenia.dv.gui.admin.backend.Schemas.VirtualSchema;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.databinding.observable.Realm;
import org.junit.jupiter.api.Test;

/**
 * The view builder's model: sources and joins become the CREATE VIEW statement, with the join
 * graph read by JoinModelParser.
 */
class ViewModelTest {

	/** The model's lists are observable lists, which need a realm; no display is involved. */
	private static void inRealm(Runnable test) {
		Realm.runWithDefault(new Realm() {
			@Override
			public boolean isCurrent() {
				return true;
			}
		}, test);
	}

	/**
	 * A Table whose constructor fills a column list and hands it to setColumns. cols is kept so
	 * the helper can pass the same Column objects to Source.
	 */
	private static class TestTable extends Table {
		final List<Column> cols = new ArrayList<Column>();

		TestTable(String name, String... columns) {
			// The schema name ds becomes the prefix seen as "ds.a" in the SQL. The remaining
			// arguments are the type TABLE and null or zero values.
			super("ds", name, Type.TABLE, null, null, 0, null);
			for (String column : columns) {
				cols.add(new Column("integer", column, null) {
				});
			}
			setColumns(cols);
		}
	}

	private static Source source(String name, String... columns) {
		TestTable table = new TestTable(name, columns);
		// The Source gets the same column objects, so getColumns().get(0) in join is the first
		// name passed here.
		return new Source(table, table.cols);
	}

	private static Join join(ViewModel model, Source left, Source right) {
		Join join = new Join(left, right);
		// The condition compares the first column of each side with =, which gives ON "a.id" =
		// "b.a_id" in the first test.
		join.setCondition(join.createColumnJoinClause(left.getColumns().get(0), right.getColumns().get(0), "="));
		model.addJoin(join);
		return join;
	}

	private static ViewModel model(Source... sources) {
		ViewModel model = new ViewModel();
		// The schema name views is the prefix of the generated view name "views.NewView".
		model.setSchema(new VirtualSchema("views"));
		for (Source source : sources) {
			model.addSource(source);
		}
		return model;
	}

	@Test
	void joinedSourcesGiveOneJoinClause() {
		inRealm(() -> {
			Source a = source("a", "id");
			Source b = source("b", "a_id");
			ViewModel model = model(a, b);
			join(model, a, b);

			// A single join linking both sources leaves the model valid and free of warnings.
			assertTrue(model.isValid());
			assertEquals("CREATE VIEW \"views.NewView\" AS \nSELECT \n\t*\nFROM \n"
					+ "\t\"ds.a\" INNER JOIN \"ds.b\" ON \"a.id\" = \"b.a_id\"", model.toSQL());
			assertFalse(model.hasWarnings());
		});
	}

	@Test
	void joinFromAJoinedSourceExtendsItsSequence() {
		inRealm(() -> {
			Source a = source("a", "id");
			Source b = source("b", "id");
			Source c = source("c", "id");
			ViewModel model = model(a, b, c);
			join(model, a, b);
			// Because b is already in the first join, joining b to c appends c to the same
			// sequence on a new line instead of opening a second FROM entry.
			join(model, b, c);

			assertEquals("CREATE VIEW \"views.NewView\" AS \nSELECT \n\t*\nFROM \n"
					+ "\t\"ds.a\" INNER JOIN \"ds.b\" ON \"a.id\" = \"b.id\"\n\t\t INNER JOIN \"ds.c\" ON \"b.id\" = \"c.id\"",
					model.toSQL());
			assertFalse(model.hasWarnings());
		});
	}

	@Test
	void secondJoinOntoAJoinedSourceIsIgnoredAndLeavesACartesianProduct() {
		inRealm(() -> {
			Source a = source("a", "id");
			Source b = source("b", "id");
			Source c = source("c", "id");
			ViewModel model = model(a, b, c);
			Join first = join(model, a, b);
			// This join targets b, which the first join already brought in, so it is the one set
			// aside.
			Join second = join(model, c, b);

			assertFalse(first.isIgnored());
			assertTrue(second.isIgnored());
			// c is listed as a separate FROM entry before the joined pair. That gives the
			// Cartesian product warning, which follows the warning about the ignored join.
			assertTrue(model.toSQL().endsWith("FROM \n\t\"ds.c\",\n \t\"ds.a\" INNER JOIN \"ds.b\" ON \"a.id\" = \"b.id\""));
			assertEquals(2, model.getWarnings().size());
			assertTrue(model.getWarnings().get(0).startsWith("Some join declarations ignored"));
			assertTrue(model.getWarnings().get(1).startsWith("Cartesian product"));

			// once the first join is gone the second one fits again
			model.removeJoin(first);
			// The ignored state is recomputed on removal. The second join now applies, and a
			// Cartesian product warning still comes first.
			assertFalse(second.isIgnored());
			assertTrue(model.getWarnings().get(0).startsWith("Cartesian product"));
		});
	}
}
